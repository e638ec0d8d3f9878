package app.billing3

import app.auth.NimbusCloudUser
import app.cloud.nimbus.NimbusCloudService
import auth2.Authentication

class AccessTokenProvider(private val authenticationService: NimbusCloudService) : Authentication {

    override fun getAccessToken(): String {
        val user = authenticationService.user as? NimbusCloudUser
        // Empty string when the user is not a NimbusCloudUser or has no token provider.
        return user?.accessTokenProvider?.getAccessToken() ?: ""
    }

    override fun getUserId(): String? {
        val user = authenticationService.user as? NimbusCloudUser
        // Null in the same cases that make getAccessToken return an empty string.
        return user?.accessTokenProvider?.getUserId()
    }
}
