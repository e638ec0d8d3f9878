package app.cloud.nimbus

/**
 * Always carries status 401 and passes the cause t through.
 */
class UnauthorizedException(t: retrofit2.HttpException) : TypedEntry(401, "Unauthorized!", t)
