/*
 * Exposes settings requests to the UI as LiveData. Each call subscribes at once, runs the request
 * on the io scheduler, delivers on the main thread and returns a new LiveData that stays empty
 * until the answer comes. updateSettings hands its LiveData to SettingsUpdateSettingsConsumer,
 * which starts the settings, zone and lockers chain. Failures that carry a message are logged
 * under a tag naming the method.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import br.com.dorlato.mobypharma.data.repository.SettingsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SettingsViewModel(application: Application, private val settingsRepository: SettingsRepository) : BaseViewModel(application) {

    val userPrefs = UserPrefs(application.applicationContext)

    /** The tenant setting; null when the request failed. */
    fun getTenantSettingsForKey(key: String): LiveData<Response.TenantSettingsForKey?> {
        // A fresh LiveData per call, so each caller sees only its own request's result.
        val result = MutableLiveData<Response.TenantSettingsForKey?>()
        settingsRepository.getTenantSettingsForKey(key)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result.value = it }, {
                it.message?.let { msg -> Log.d("getTenantSettingsForKey", msg) }
                result.value = null
            })
        return result
    }

    /** Stores the privacy terms, then the zone mode and the lockers; true once done, false when a request failed. */
    fun updateSettings(): LiveData<Boolean> {
        val complete = MutableLiveData<Boolean>()
        settingsRepository.getSettings()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(SettingsUpdateSettingsConsumer(userPrefs, settingsRepository, complete), Consumer {
                it.message?.let { msg -> Log.d("updateSettings", msg) }
                complete.value = false
            })
        return complete
    }
}
