/*
 * Holds one page's local sync state, where a null nimbusId means the server has no copy yet.
 */
package app.cloud.nimbus

data class NimbusPage(
    val nimbusId: String?,
    val version: Int?,
    val localId: Long,
    val localLastModified: Long,
    val bookId: Long,
    val status: BookUploadStatus
)
