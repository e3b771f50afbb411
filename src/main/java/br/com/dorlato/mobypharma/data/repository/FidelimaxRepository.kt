/*
 * getUserToken must emit before the other calls are made, because they read loyaltyToken and cpf
 * from UserPrefs when the method is called, not when the Observable is subscribed. Calling them
 * inside flatMap after getUserToken picks up the new token.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.LoyaltyGiftModel
import br.com.dorlato.mobypharma.data.remote.ApiClient
import br.com.dorlato.mobypharma.data.remote.fidelimax.Request
import br.com.dorlato.mobypharma.data.remote.fidelimax.Response
import io.reactivex.Observable

class FidelimaxRepository(context: Context) {

    private val userPrefs = UserPrefs(context.applicationContext)

    /** A new token; it is stored with its expiry (epoch ms) for the other calls. */
    fun getUserToken(login: String, password: String): Observable<Response.Token> =
        ApiClient.fidelimax().getToken(Request.Token(login, password)).doOnNext {
            // doOnNext stores the token before any downstream operator sees it; a null token is
            // stored as null.
            userPrefs.loyaltyToken = it.token
            // expiresIn is in seconds: 3600 gives now + 3,600,000 ms.
            userPrefs.loyaltyExpiredAt = System.currentTimeMillis() + it.expiresIn * 1000
        }

    /** Balance, buy and statement are the signed-in customer's (UserPrefs.cpf). */
    fun getBalance(): Observable<Response.Balance> = ApiClient.fidelimax().getBalance(userPrefs.loyaltyToken, userPrefs.cpf)

    fun getGifts(): Observable<Response.GiftList> = ApiClient.fidelimax().getGifts(userPrefs.loyaltyToken)

    fun buy(gift: LoyaltyGiftModel): Observable<Response.Voucher> = ApiClient.fidelimax().buy(userPrefs.loyaltyToken, userPrefs.cpf, Request.Buy(gift.id))

    fun getPoints(): Observable<Response.PointsList> = ApiClient.fidelimax().getPoints(userPrefs.loyaltyToken, userPrefs.cpf)
}
