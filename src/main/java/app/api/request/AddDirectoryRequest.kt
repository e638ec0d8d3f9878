package app.api.request

/**
 * Request used for create of directory
 */
data class AddDirectoryRequest constructor(
    @i5.b_2("name") val name: String,
    @i5.b_2("parentId") val parentId: String?,
    @i5.b_2("isFavourite") val isFavorite: Boolean?,
    @i5.b_2("properties") val properties: Map<String, String>?,
    @i5.b_2("documentIds") val documentIds: List<String>?)
