/*
 * Gson-mapped error report with optional code, description and stack trace plus application name
 * and version.
 */
package app.model

import com.google.gson.annotations.SerializedName

/**
 * platform defaults to "Android" when constructed in Kotlin; Gson deserialization bypasses that
 * default.
 */
data class ErrorReport(
    @SerializedName("errorCode")
    val errorCode: Int?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("stackTrace")
    val stackTrace: String?,
    @SerializedName("applicationName")
    val applicationName: String,
    @SerializedName("applicationVersion")
    val applicationVersion: String,
    @SerializedName("platform")
    val platform: String = "Android"
)
