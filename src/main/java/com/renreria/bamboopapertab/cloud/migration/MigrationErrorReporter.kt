/*
 * Builds an error report for a failed migration and sends it through the signed-in user's API
 * client. The error's type picks a numeric code and a prefixed message, and the full stack trace
 * is printed into a string. Nothing is sent when getApiClient returns null.
 */
package com.renreria.bamboopapertab.cloud.migration

import android.util.Base64
import app.cloud.nimbus.TypedEntry
import com.renreria.zushi.api.CloudError
import java.io.PrintWriter
import java.io.StringWriter

class MigrationErrorReporter(private val service: NimbusMigrationService, private val error: Throwable) {
    suspend fun report(){
        val localMigration = service.let { it.migration }
        var errorCode: Int
        var errorText: String
        // CloudError and TypedEntry carry their own codes; any other Throwable is sent with code
        // 0.
        when (error) {
            is CloudError -> {
                errorCode = error.errorCode
                errorText = "Zushi error: " + error.message
            }
            is TypedEntry -> {
                errorCode = error.kind
                errorText = "HTTP error: " + error.message
            }
            else -> {
                errorCode = 0
                errorText = "Unexpected error: " + error.message
            }
        }
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        error.printStackTrace(pw)
        pw.flush()
        val stackTrace = sw.toString()

        val api =
            localMigration.nimbusUserServiceProvider.getApiClient(localMigration.authenticationSession.user)
        // The stack trace is sent Base64-encoded alongside the error text
        val encodedString = Base64.encodeToString(stackTrace.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        api?.logMigrationError(errorCode, errorText, encodedString)
    }
}
