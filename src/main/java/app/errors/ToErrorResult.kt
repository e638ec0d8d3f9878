package app.errors

import app.cloud.nimbus.ApiResult
import app.cloud.nimbus.LocalBookException
import app.pageutil.PageUtils
import app.result.Result

/**
 * The exception a sync step throws for a result that did not succeed (the HTTP status picks the
 * kind). The conversion itself stands in PageUtils.
 */
fun Result<*>.toErrorResult(message: String): LocalBookException = PageUtils.toErrorResult(this, message)

/**
 * What a failed call's HTTP status says: a 400 carries the server's JSON error body.
 */
fun Result.Failure.toErrorResponse(): ApiResult = PageUtils.toHttpErrorState(this)
