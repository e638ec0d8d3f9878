/*
 * Gson-mapped document record holding metadata, dates kept as raw strings, and several preview and
 * temporary download links.
 */
package app.model

import com.google.gson.annotations.SerializedName

/**
 * thumbAndPreviewVersion and versionNumber are non-null Int, so a missing key leaves Gson's
 * default of 0; documentId is the only required string, and every other field may be null.
 */
data class Document(
    @SerializedName("created")
    val created: String?,
    @SerializedName("documentId")
    val documentId: String,
    @SerializedName("documentLocale")
    val documentLocale: String?,
    @SerializedName("documentTitle")
    val documentTitle: String?,
    @SerializedName("lastUploadDate")
    val lastUploadDate: String?,
    @SerializedName("modified")
    val modified: String?,
    @SerializedName("previewUrl")
    val previewUrl: String?,
    @SerializedName("temporaryOPCLink")
    val temporaryOPCLink: String?,
    @SerializedName("temporaryWill2Link")
    val temporaryWill2Link: String?,
    @SerializedName("temporaryWill2JsonLink")
    val temporaryWill2JsonLink: String?,
    @SerializedName("thumbAndPreviewVersion")
    val thumbAndPreviewVersion: Int,
    @SerializedName("thumbUrl")
    val thumbUrl: String?,
    @SerializedName("versionNumber")
    val versionNumber: Int
)
