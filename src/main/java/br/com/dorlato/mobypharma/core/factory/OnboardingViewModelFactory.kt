/*
 * Returns a new OnboardingViewModel for the Application, whatever class is asked for, through an
 * unchecked cast.
 */
package br.com.dorlato.mobypharma.core.factory

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.dorlato.mobypharma.core.viewmodel.OnboardingViewModel

class OnboardingViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = OnboardingViewModel(application) as T
}
