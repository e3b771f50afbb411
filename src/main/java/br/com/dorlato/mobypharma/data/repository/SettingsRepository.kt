/*
 * Reads the app settings, and single tenant settings by key, from the API, keeping only the
 * application context.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.remote.ApiClient
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import io.reactivex.Observable

class SettingsRepository(context: Context) {

    private val context = context.applicationContext

    fun getSettings(): Observable<Response.Settings> = ApiClient.api(context).getSettings()

    /**
     * The key is sent as given, and nothing is cached locally.
     */
    fun getTenantSettingsForKey(key: String): Observable<Response.TenantSettingsForKey> = ApiClient.api(context).getTenantSettingsForKey(key)
}
