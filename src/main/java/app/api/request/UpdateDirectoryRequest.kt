package app.api.request

/**
 * Request used for update of directory
 */
data class UpdateDirectoryRequest constructor(
    @i5.b_2("name") val name: String,
    @i5.b_2("isFavourite") val isFavorite: Boolean?,
    @i5.b_2("properties") val properties: Map<String, String>?,
    @i5.b_2("documentIds") val documentIds: List<String>?)
