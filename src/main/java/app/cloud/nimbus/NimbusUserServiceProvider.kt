/*
 * Looks up an account's API client and sync manager; each lookup may return null.
 */
package app.cloud.nimbus

import app.auth.UserInfo
import app.network.ApiService

interface NimbusUserServiceProvider {

    fun getApiClient(account: UserInfo): ApiService?

    fun getSyncManager(account: UserInfo): NimbusSyncManager?
}
