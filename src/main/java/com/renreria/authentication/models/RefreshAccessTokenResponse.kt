/*
 * Holds the raw body, status code and a success flag that is false unless given.
 */
package com.renreria.authentication.models

class RefreshAccessTokenResponse(
    val body: String?,
    val code: Int,
    val isSuccessful: Boolean = false
)
