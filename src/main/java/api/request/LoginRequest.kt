/*
 * Gson login body with "Email" and "Password" keys; both default to empty strings and are read
 * through the explicit getters.
 */
package api.request

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("Email") private val email: String = "",
    @SerializedName("Password") private val password: String = ""
) {
    fun getEmail() = email
    fun getPassword() = password
}
