package app.network

import app.result.Result
import retrofit2.HttpException as h
import java.net.UnknownHostException

class RetrofitUtils {
    companion object {

        suspend fun <T : Any> submitRequest(block: suspend () -> T): Result<T> =
            try {
                Result.Success(block())
            } catch (throwable: h) {
                Result.Failure(throwable)
            } catch (throwable: UnknownHostException) {
                Result.UnknownHostError(throwable)
            } catch (throwable: Exception) {
                Result.ExceptionError(throwable)
            }
    }
}
