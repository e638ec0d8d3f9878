/*
 * Gson-mapped summary of a directory with an optional parent.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class DirectoryInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("parentId")
    val parentId: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("lastModified")
    val lastModified: Date
) {
    /**
     * Builds an entry without a parent by passing null as parentId.
     */
    constructor(id: String, name: String?, lastModified: Date) : this(id, null, name, lastModified)
}
