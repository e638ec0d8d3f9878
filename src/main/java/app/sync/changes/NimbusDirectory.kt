package app.sync.changes

import java.util.Date

/**
 * pageOrder is computed at construction, so copy() with new properties recomputes it.
 */
data class NimbusDirectory(
    val id: String,
    val parentId: String?,
    val lastModified: Date,
    val name: String,
    val favorite: Boolean,
    val documents: List<NimbusDocument>,
    val properties: Map<String, String>,
    val uploadRequestId: String?
) {
    // Comma-separated page order from the "pageOrder" property; empty when absent or blank
    val pageOrder = properties["pageOrder"]
        ?.takeIf { it.isNotEmpty() }
        ?.split(",")
        ?: emptyList()
}
