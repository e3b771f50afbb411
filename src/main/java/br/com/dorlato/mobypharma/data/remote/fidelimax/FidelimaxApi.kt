package br.com.dorlato.mobypharma.data.remote.fidelimax

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The loyalty service, under BuildConfig.FIDELIMAX_URL. Calls after the token send it in the
 * header `AuthToken`; balance, buy and statement name the customer by the query `cpf`.
 */
interface FidelimaxApi {

    /** POST token — body Request.Token {"login", "password"} — answer Response.Token {token, expiresIn (seconds)}. */
    @POST("token")
    fun getToken(@Body body: Request.Token): Observable<Response.Token>

    /** GET saldo?cpf= — header AuthToken — answer Response.Balance {pointsValue}. */
    @GET("saldo")
    fun getBalance(@Header("AuthToken") token: String?, @Query("cpf") cpf: String?): Observable<Response.Balance>

    /** GET premios — header AuthToken — answer Response.GiftList {gifts: [LoyaltyGiftModel {id, name, points, ...}]}. */
    @GET("premios")
    fun getGifts(@Header("AuthToken") token: String?): Observable<Response.GiftList>

    /** POST resgate?cpf= — header AuthToken — body Request.Buy {"giftId": N} — answer Response.Voucher {responseCode (100 ok, 103/106 not enough points), errorMsg, voucher}. */
    @POST("resgate")
    fun buy(@Header("AuthToken") token: String?, @Query("cpf") cpf: String?, @Body body: Request.Buy): Observable<Response.Voucher>

    /** GET extrato?cpf= — header AuthToken — answer Response.PointsList {points: [{description, points, date}]}. */
    @GET("extrato")
    fun getPoints(@Header("AuthToken") token: String?, @Query("cpf") cpf: String?): Observable<Response.PointsList>
}
