/*
 * Gson request body: the constructor arguments are nested under an "api" object.
 */
package com.renreria.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * getJwt defaults to true, so getJwtToken is sent as true unless the caller passes false.
 */
class AccessTokenRequest(beijingToken: String, getJwt: Boolean = true) {

    @SerializedName("api")
    val apiObject: ApiObject

    data class ApiObject(
        @SerializedName("beijingAccessToken") val beijingToken: String,
        @SerializedName("getJwtToken") val getJwt: Boolean
    )

    init {
        apiObject = ApiObject(beijingToken, getJwt)
    }
}
