/*
 * Sets up process-wide state once at start: the Firebase Analytics instance and the settings
 * update LiveData, both kept in the companion so any screen can reach them. BaseActivity observes
 * settingsUpdate to show the privacy term once it arrives.
 */
package br.com.dorlato.mobypharma.view

import android.app.Application
import androidx.lifecycle.LiveData
import br.com.dorlato.mobypharma.core.factory.SettingsViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.SettingsViewModel
import com.google.firebase.analytics.FirebaseAnalytics

class App : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it before Application.onCreate runs throws.
         */
        lateinit var firebaseAnalytics: FirebaseAnalytics

        /** The settings update of this start; true once the terms, zone mode and lockers are stored. */
        var settingsUpdate: LiveData<Boolean>? = null
    }

    override fun onCreate() {
        super.onCreate()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Stores the privacy terms, the zone mode and the lockers from the server on every start.
        settingsUpdate = SettingsViewModelFactory(this).create(SettingsViewModel::class.java).updateSettings()
    }
}
