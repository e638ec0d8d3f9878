/*
 * Gson-mapped upload result; version reads the JSON key "versionNumber", and both will2 URLs may
 * be null.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class DocumentUploadResponse  (
    @SerializedName("documentId")
    val documentId: String,
    @SerializedName("versionNumber")
    val version: Int,
    @SerializedName("will2JsonUrl")
    val will2JsonUrl: String?,
    @SerializedName("will2FileUrl")
    val will2FileUrl: String?
)
