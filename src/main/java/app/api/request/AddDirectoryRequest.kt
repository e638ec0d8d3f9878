package app.api.request

/**
 * Request used for create of directory
 */
data class AddDirectoryRequest constructor(
    @com.google.gson.annotations.SerializedName("name") val name: String,
    @com.google.gson.annotations.SerializedName("parentId") val parentId: String?,
    @com.google.gson.annotations.SerializedName("isFavourite") val isFavorite: Boolean?,
    @com.google.gson.annotations.SerializedName("properties") val properties: Map<String, String>?,
    @com.google.gson.annotations.SerializedName("documentIds") val documentIds: List<String>?)
