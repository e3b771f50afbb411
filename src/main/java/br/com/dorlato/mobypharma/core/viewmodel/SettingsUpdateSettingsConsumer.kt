/*
 * Runs the first step of a chained settings refresh: accept handles the general settings answer,
 * then requests the zone setting, whose consumer calls back into updateLockers. Each step starts
 * from the previous answer on the main thread. Any failed request sets the shared
 * getLockersSettingsComplete to false, and no later step is started.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import br.com.dorlato.mobypharma.data.repository.SettingsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Stores the privacy terms of the settings answer, then asks the tenant's zone mode, which
 * SettingsUpdateZoneConsumer sets before it asks the lockers setting that
 * SettingsUpdateLockersConsumer stores.
 */
class SettingsUpdateSettingsConsumer(
    val userPrefs: UserPrefs,
    private val settingsRepository: SettingsRepository,
    private val getLockersSettingsComplete: MutableLiveData<Boolean>
) : Consumer<Response.Settings> {

    override fun accept(settings: Response.Settings) {
        // A failed answer keeps the terms stored earlier, yet the zone and lockers steps still
        // run.
        if (settings.success) {
            userPrefs.privacyTermHTML = settings.privacyTermHTML
            userPrefs.privacyTermLgpdHTML = settings.privacyTermLgpdHTML
        }

        // subscribeOn moves the request to the io scheduler wherever it sits in the chain, while
        // observeOn delivers to the consumers on the main thread, where LiveData.value may be set.
        settingsRepository.getTenantSettingsForKey("ZoneSettings")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(SettingsUpdateZoneConsumer(this), Consumer {
                it.message?.let { msg -> Log.d("updateZone", msg) }
                getLockersSettingsComplete.value = false
            })
    }

    fun updateLockers() {
        settingsRepository.getTenantSettingsForKey("Lockers")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(SettingsUpdateLockersConsumer(this, getLockersSettingsComplete), Consumer {
                it.message?.let { msg -> Log.d("updateLockers", msg) }
                getLockersSettingsComplete.value = false
            })
    }
}
