/*
 * Builds an AccountViewModel with a new AccountRepository on the same Application, whatever class
 * is asked for; the unchecked cast returns it as T.
 */
package br.com.dorlato.mobypharma.core.factory

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.dorlato.mobypharma.core.viewmodel.AccountViewModel
import br.com.dorlato.mobypharma.data.repository.AccountRepository

class AccountViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AccountViewModel(application, AccountRepository(application)) as T
}
