/*
 * Builds the CloudService endpoints on its base URL and passes the given auth callbacks to
 * createService.
 */
package app.account

import app.auth.client.AuthCallbacks
import network.ApiClient

class CloudClient(config: AuthCallbacks) :
    ApiClient("https://cloud.vendor.example/") {

    val api = createService(this, CloudService::class.java, config, 9)
}
