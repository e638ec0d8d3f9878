/*
 * Groups page-level sync differences into upload, download, deletion and conflict lists, each
 * defaulting to empty so callers set only the ones they found.
 */
package app.sync.changes

import app.cloud.nimbus.NimbusPage

data class PendingPageChanges(
    val localAdditionsToUpload: List<NimbusPage> = emptyList(),
    val localUpdatesToUpload: List<NimbusPage> = emptyList(),
    val serverDocumentsToDelete: List<NimbusDocument> = emptyList(),
    val serverAdditionsToDownload: List<NimbusDocument> = emptyList(),
    val serverUpdatesToDownload: List<NimbusDocument> = emptyList(),
    val localItemsToDelete: List<NimbusPage> = emptyList(),
    val conflicts: List<PageConflict> = emptyList(),
) {
    fun hasAnyChanges(): Boolean
        = conflicts.isNotEmpty() || (hasUploadChanges() && hasDownloadChanges())
    /**
     * Upload side: local pages to add or update, plus server documents to remove.
     */
    fun hasUploadChanges(): Boolean
        = localAdditionsToUpload.isNotEmpty() || localUpdatesToUpload.isNotEmpty()
                || serverDocumentsToDelete.isNotEmpty()
    /**
     * Download side: server documents to fetch, plus local pages to remove.
     */
    fun hasDownloadChanges(): Boolean
        = serverAdditionsToDownload.isNotEmpty() || serverUpdatesToDownload.isNotEmpty()
                || localItemsToDelete.isNotEmpty()
}
