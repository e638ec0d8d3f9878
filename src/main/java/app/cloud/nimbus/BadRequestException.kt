/*
 * Wraps a failed HTTP response as a TypedEntry with status 400.
 */
package app.cloud.nimbus

import retrofit2.HttpException as HttpResponse
import org.json.JSONObject

class BadRequestException(json: JSONObject, response: HttpResponse) :  TypedEntry(400, "Bad request!", response) {

}
