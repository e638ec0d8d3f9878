/*
 * Wraps a Retrofit HTTP failure as a TypedEntry with fixed code 500.
 */
package app.cloud.nimbus

class InternalServerErrorException(t: retrofit2.HttpException) : TypedEntry(500, "Internal server error!", t)
