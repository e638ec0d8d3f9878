/*
 * Declares the account endpoints as a Retrofit interface: sign-in, registration, token refresh,
 * the country list and the email check. Each call returns a Single of a Response wrapper. A
 * non-2xx status therefore still arrives as a success value for the handlers to inspect, and only
 * transport failures reach onError.
 */
package app.account

import api.request.EmailAvailabilityRequest
import api.request.LoginRequest
import api.request.RefreshTokenRequest
import api.response.ApiSuccessResult
import api.response.CountriesResponse
import api.response.EmailCheckResponse
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AccountService {

    /**
     * The Boolean is sent as a query parameter on the login POST, alongside the JSON body.
     */
    @POST("vendorid/nimbus/login")
    fun login(@Body request: LoginRequest, @Query("getBeijingToken") beijingToken: Boolean): Single<Response<ApiSuccessResult>>

    @POST("vendorid/nimbus/register")
    fun register(@Body request: SignUpRequest): Single<Response<ApiSuccessResult>>

    @POST("vendorid/nimbus/refresh-access-token")
    fun refreshAccessToken(@Body request: RefreshTokenRequest): Single<Response<ApiSuccessResult>>

    @GET("vendorid/users/nomenclature")
    fun fetchNomenclature(): Single<Response<CountriesResponse>>

    @POST("vendorid/users/email-check")
    fun checkEmail(@Body email: EmailAvailabilityRequest): Single<Response<EmailCheckResponse>>
}
