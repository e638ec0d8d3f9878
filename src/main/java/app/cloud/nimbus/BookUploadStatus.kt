/*
 * Upload states of a book; callers turn them into stored status codes with toStatusCode.
 */
package app.cloud.nimbus

enum class BookUploadStatus {
    SYNCED, UPDATED, DELETED, PENDING_SERVER_UPDATE, UPLOAD_STARTED
}
