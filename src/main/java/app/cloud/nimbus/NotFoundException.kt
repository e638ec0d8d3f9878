/*
 * Wraps a Retrofit HttpException as a TypedEntry with code 404 and a fixed message.
 */
package app.cloud.nimbus

import retrofit2.HttpException as h

class NotFoundException(t: h) : TypedEntry(404, "Not found!", t)
