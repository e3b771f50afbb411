package br.com.dorlato.mobypharma.view

import android.app.Application
import br.com.dorlato.mobypharma.core.factory.SettingsViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.SettingsViewModel
import com.google.firebase.analytics.FirebaseAnalytics

class App : Application() {

    companion object {
        lateinit var firebaseAnalytics: FirebaseAnalytics
    }

    override fun onCreate() {
        super.onCreate()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Stores the privacy terms and the lockers from the server on every start.
        SettingsViewModelFactory(this).create(SettingsViewModel::class.java).updateSettings()
    }
}
