/*
 * Book record with an optional cloud id, local id, title, date, upload status and pages.
 */
package app.cloud.nimbus

import java.util.Date

data class NimbusBook(
    val nimbusId: String?,
    val localId: Long,
    val title: String,
    val lastModified: Date?,
    val status: BookUploadStatus,
    val pages: List<NimbusPage>
)
