/*
 * Runs a suspending request and turns its outcome into a Result, mapping each exception kind to
 * its own case.
 */
package app.network

import app.result.Result
import retrofit2.HttpException as h
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException

class RetrofitUtils {
    companion object {

        /**
         * Catch order matters: the specific types must come before Exception, which would
         * otherwise catch them; throwables that are not Exceptions still propagate.
         */
        suspend fun <T : Any> submitRequest(block: suspend () -> T): Result<T> =
            try {
                Result.Success(block())
            } catch (throwable: h) {
                Result.Failure(throwable)
            } catch (throwable: UnknownHostException) {
                Result.UnknownHostError(throwable)
            } catch (throwable: CancellationException) {
                // the calling coroutine was cancelled: that is no failed request
                throw throwable
            } catch (throwable: Exception) {
                Result.ExceptionError(throwable)
            }
    }
}
