package app.cloud.nimbus

import hd.h

/**
 * The status is always 404, and the given value is kept as the cause.
 */
class NotFoundException(t: h) : ApiException(404, "Not found!", t)
