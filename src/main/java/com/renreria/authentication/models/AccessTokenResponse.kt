/*
 * Gson response model that reads the JWT from the nested "api" object.
 */
package com.renreria.authentication.models

import com.google.gson.annotations.SerializedName

class AccessTokenResponse {

    @SerializedName("api")
    val apiObject: ApiObject = ApiObject()

    class ApiObject {
        // Stays null if the response has no jwtToken.
        @SerializedName("jwtToken")
        var jwtToken: String? = null
    }
}
