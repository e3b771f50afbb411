/*
 * Handles the tenant lockers setting. It parses the setting's value as JSON, stores the result on
 * the userPrefs of the given settingsConsumer, then signals completion through
 * getLockersSettingsComplete.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.util.Log

import androidx.lifecycle.MutableLiveData

import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response

import io.reactivex.functions.Consumer

import org.json.JSONObject

internal class SettingsUpdateLockersConsumer(private val settingsConsumer: SettingsUpdateSettingsConsumer, private val getLockersSettingsComplete: MutableLiveData<Boolean>) : Consumer<Response.TenantSettingsForKey?> {
    override fun accept(setting: Response.TenantSettingsForKey?) {
        // Lockers are cleared when the stored value can't be parsed
        var lockers: JSONObject? = null
        try {
            lockers = JSONObject(setting?.value)
        } catch (e: Exception) {
            e.message?.let { it1 -> Log.d("convertLockersToJSON", it1) }
        }

        settingsConsumer.userPrefs.lockers = lockers
        // Set to true even when parsing failed. As a LiveData value write, it must run on the main
        // thread.
        getLockersSettingsComplete.value = true
    }
}
