package br.com.dorlato.mobypharma.data.remote.pagseguro

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The PagSeguro card services, under BuildConfig.PAGSEGURO_URL. Answers are read as raw text.
 */
interface PagSeguroApi {

    /** GET payment-methods?sessionId=&amount=&production= — answer JSON {"paymentMethods": {"BOLETO": {"options": {"BOLETO": {"status": "AVAILABLE"}}}, "CREDIT_CARD": {"options": {"VISA": {...}}}}}. */
    @GET("payment-methods")
    fun getPaymentMethods(@Query("sessionId") sessionID: String, @Query("amount") amount: Double, @Query("production") production: Boolean): Call<ResponseBody>

    /** GET creditcard/bin?sessionId=&creditCard= — answer JSON {"bin": {"brand": {"name": "visa"}, "cvvSize": 3}}. */
    @GET("creditcard/bin")
    fun getBin(@Query("sessionId") sessionID: String, @Query("creditCard") cardNumber: String): Call<ResponseBody>

    /** GET installments?sessionId=&amount=&production=&creditCard=&creditCardBrand= — answer JSON {"installments": {"visa": [{"quantity": 1, "installmentAmount": 10.0, "totalAmount": 10.0, "interestFree": true}]}}. */
    @GET("installments")
    fun getInstallments(
        @Query("sessionId") sessionID: String,
        @Query("production") production: Boolean,
        @Query("amount") amount: Double,
        @Query("creditCard") cardNumber: String,
        @Query("creditCardBrand") cardBrand: String
    ): Call<ResponseBody>

    /** POST card — form fields sessionId, amount, cardNumber, cardBrand, cardExpirationMonth, cardExpirationYear — answer XML <card><token>...</token></card>. */
    @FormUrlEncoded
    @POST("card")
    fun createCardToken(
        @Field("sessionId") sessionID: String,
        @Field("amount") amount: Double,
        @Field("cardNumber") cardNumber: String,
        @Field("cardBrand") cardBrand: String,
        @Field("cardExpirationMonth") cardExpirationMonth: String,
        @Field("cardExpirationYear") cardExpirationYear: String
    ): Call<ResponseBody>
}
