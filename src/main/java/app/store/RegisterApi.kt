/*
 * Declares a Retrofit GET for purchases, wrapped in an Observable of Response.
 */
package app.store

import app.billing5.QueryPurchasesResult
import io.reactivex.Observable as m_2
import retrofit2.Response
import retrofit2.http.GET

interface RegisterApi {

    @GET("register/queryPurchases")
    fun queryPurchases(): m_2<Response<QueryPurchasesResult>>
}
