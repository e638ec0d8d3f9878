/*
 * Declares Retrofit payment endpoints that return RxJava Observables of Response, so non-2xx
 * replies arrive as Response values rather than stream errors.
 */
package app.store

import com.renreria.billing.model.RenreriaQueryTransactionResult
import app.billing5.PendingTransactionResult
import app.billing5.SignedTransaction
import com.google.gson.JsonObject as BookInfo
import com.google.gson.JsonArray as ProductList
import io.reactivex.Observable as m_2
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PaymentApi {

    // POST
    @POST("payment/initiateOrder")
    fun initiateOrder(@Body bookInfo: BookInfo): m_2<Response<SignedTransaction>>

    @POST("payment/getTransactionStatus")
    fun getTransactionStatus(@Body bookInfo: BookInfo): m_2<Response<RenreriaQueryTransactionResult>>

    /**
     * The products come back as an untyped Gson JsonArray.
     */
    @GET("getProducts")
    fun getProducts(): m_2<Response<ProductList>>

    @GET("payment/getPendingTransactions")
    fun getPendingTransactions(): m_2<Response<PendingTransactionResult>>
    
    @GET("payment/checkServer")
    fun checkServer(): m_2<Response<String>>
}
