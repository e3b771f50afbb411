/*
 * Fetches the list of units from the API through ApiClient, keeping the application context rather
 * than the Context passed in.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.model.HeadquarterModel
import br.com.dorlato.mobypharma.data.remote.ApiClient
import io.reactivex.Observable

class HeadquarterRepository(context: Context) {

    private val context = context.applicationContext

    fun getUnidades(): Observable<List<HeadquarterModel>> = ApiClient.api(context).getUnidades()
}
