/*
 * Gson request body that sends one nullable email under the JSON key "Email".
 */
package api.request

import com.google.gson.annotations.SerializedName

data class EmailAvailabilityRequest(
    @SerializedName("Email") private val email: String?
)
