/*
 * Gson-mapped directory tree where each node nests its child directories and documents.
 */
package app.model

import com.google.gson.annotations.SerializedName
import kotlin.collections.List
import kotlin.collections.Map

/**
 * isFavorite reads the JSON key "isFavourite" and uploadRequestId reads "externalId"; every field
 * except id is nullable.
 */
data class Directory(
    @SerializedName("id")
    val id: String,
    @SerializedName("parentId")
    val parentId: String?,
    @SerializedName("label")
    val label: String?,
    @SerializedName("isFavourite")
    val isFavorite: Boolean?,
    @SerializedName("lastModified")
    val lastModified: String?,
    @SerializedName("properties")
    val properties: Map<String, String>?,
    @SerializedName("directories")
    val directories: List<Directory>?,
    @SerializedName("documents")
    val documents: List<Document>?,
    @SerializedName("externalId")
    val uploadRequestId: String?
)
