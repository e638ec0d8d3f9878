/*
 * Adapts Retrofit calls to coroutine Deferred values. get inspects a service method's declared
 * return type and finds the body type Retrofit must convert, unwrapping one type argument or, for
 * Response, two. It then returns an adapter whose adapt makes a CompletableDeferred, attaches a
 * completion handler that holds both the deferred and the call, enqueues the call with a callback
 * given that deferred, and returns the deferred at once.
 */
package app.net.callback

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets service methods return Deferred<T> (the body, a failed status completing it with an
 * HttpException) or Deferred<Response<T>> (the response whatever its status). The id picks nothing
 * yet: 0 is the only kind the services register.
 */
class DeferredCallAdapterFactory(private val id: Int) : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null tells Retrofit this factory does not handle the type, so it asks the next
        // registered factory.
        if (getRawType(returnType) != Deferred::class.java || returnType !is ParameterizedType) {
            return null
        }
        val inner = getParameterUpperBound(0, returnType)
        // Example: Deferred<Response<User>> gives User as the type to convert.
        if (getRawType(inner) == Response::class.java && inner is ParameterizedType) {
            val body = getParameterUpperBound(0, inner)
            return object : CallAdapter<Any, Deferred<Response<Any>>> {
                override fun responseType() = body

                override fun adapt(call: Call<Any>): Deferred<Response<Any>> {
                    val deferred = CompletableDeferred<Response<Any>>()
                    deferred.invokeOnCompletion(CancelCallOnCompletion(deferred, call))
                    call.enqueue(ResponseCallback(deferred))
                    return deferred
                }
            }
        }
        // Example: Deferred<User> gives User; the value is typed Any? so a null body can be passed
        // on.
        return object : CallAdapter<Any, Deferred<Any?>> {
            override fun responseType() = inner

            override fun adapt(call: Call<Any>): Deferred<Any?> {
                val deferred = CompletableDeferred<Any?>()
                deferred.invokeOnCompletion(CancelCallOnFailure(deferred, call))
                call.enqueue(DeferredCallback(deferred))
                return deferred
            }
        }
    }
}
