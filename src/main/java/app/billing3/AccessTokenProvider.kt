/*
 * Reads tokens from the current NimbusCloudService user, but only when that user is a
 * NimbusCloudUser. Otherwise getToken returns an empty string and the other two methods return
 * null.
 */
package app.billing3

import app.auth.NimbusCloudUser
import app.cloud.nimbus.NimbusCloudService

class AccessTokenProvider(private val authenticationService: NimbusCloudService) : auth2.AccessTokenProvider {

    override fun getToken(): String {
        val user = authenticationService.user as? NimbusCloudUser
        return user?.accessTokenProvider?.getAccessToken() ?: ""
    }

    fun getUserId(): String? {
        val user = authenticationService.user as? NimbusCloudUser
        return user?.accessTokenProvider?.getUserId()
    }

    override fun refreshToken(): String? {
        val user = authenticationService.user as? NimbusCloudUser
        return user?.accessTokenProvider?.refreshToken()
    }
}
