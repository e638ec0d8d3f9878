package app.cloud.nimbus

import app.http.HttpResponse
import org.json.JSONObject

/**
 * Always carries status 400; the json argument is accepted but not kept.
 */
class BadRequestException(json: JSONObject, response: HttpResponse) :  HttpException(400, "Bad request!", response) {

}
