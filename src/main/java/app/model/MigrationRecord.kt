package app.model

import app.change.ChangeKind
import com.google.gson.annotations.SerializedName

/**
 * Status and type stay as raw strings from the JSON, so an unknown key fails only when it is read.
 */
data class MigrationRecord(
    @SerializedName("legacyId")
    val legacyId: String,
    @SerializedName("nimbusId")
    val nimbusId: String?,
    @SerializedName("status")
    private val statusString: String,
    @SerializedName("type")
    private val typeString: String
) {

    // Resolves the stored key to its entry; fails if no entry has that key
    val statusInt: ChangeKind.ChangeStatus
        get() = requireNotNull(ChangeKind.ChangeStatus.values().firstOrNull { it.key == statusString })
    /**
     * Throws IllegalArgumentException when no ChangeType has this key.
     */
    val typeInt: ChangeKind.ChangeType
        get() = requireNotNull(ChangeKind.ChangeType.values().firstOrNull { it.key == typeString })
}
