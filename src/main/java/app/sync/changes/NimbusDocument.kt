/*
 * Immutable server document record that page change lists and page conflicts refer to.
 */
package app.sync.changes

import android.net.Uri

data class NimbusDocument(
    val documentId: String,
    val version: Int,
    val created: String?,
    val title: String?,
    val will2Url: Uri?
)
