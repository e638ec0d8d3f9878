/*
 * API call outcomes; only BadRequest and HttpError carry data, a JSON body or a status code.
 */
package app.cloud.nimbus

import org.json.JSONObject

sealed class ApiResult {
    data class BadRequest(val json: JSONObject) : ApiResult()
    object Empty : ApiResult()
    object Loading : ApiResult()
    object Idle : ApiResult()
    data class HttpError(val code: Int) : ApiResult()
}
