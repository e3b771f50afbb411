/*
 * Thin pass-through to MobyPharmaApi: each call asks ApiClient for a fresh service and returns its
 * cold Observable, so nothing is sent until a subscriber arrives, on that subscriber's thread.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.remote.ApiClient
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Request
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import io.reactivex.Observable

class AccountRepository(context: Context) {

    /**
     * Only the application context is kept, so the repository never pins an Activity.
     */
    private val context = context.applicationContext

    fun login(email: String, password: String): Observable<Response.Login> = ApiClient.api(context).login(Request.Login(email, password))

    fun facebookLogin(request: Request.FacebookLogin): Observable<Response.Login> = ApiClient.api(context).facebookLogin(request)

    fun getDetalhes(): Observable<Response.UserDetails> = ApiClient.api(context).getDetalhes()

    fun update(user: Request.User): Observable<Response.Simple> = ApiClient.api(context).update(user)

    fun removeAccount(password: String): Observable<Response.Simple> = ApiClient.api(context).removeAccount(Request.RemoveAccount(password))

    /**
     * A null zoneId makes Retrofit drop the zonaId query.
     */
    fun getCurrentZone(zoneId: Int?): Observable<Response.Zone> = ApiClient.api(context).getCurrentZone(zoneId)
}
