/*
 * Builds an OrderViewModel, whatever class is asked for. It gets the Application and one new
 * repository each for orders, attachments, items, messages and payment data, all made from the
 * same Application. The unchecked cast returns it as T.
 */
package br.com.dorlato.mobypharma.core.factory

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.data.repository.OrderAttachmentRepository
import br.com.dorlato.mobypharma.data.repository.OrderDadosPagamentoRepository
import br.com.dorlato.mobypharma.data.repository.OrderItemRepository
import br.com.dorlato.mobypharma.data.repository.OrderMessageRepository
import br.com.dorlato.mobypharma.data.repository.OrderRepository

class OrderViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = OrderViewModel(
        application,
        OrderRepository(application),
        OrderAttachmentRepository(application),
        OrderItemRepository(application),
        OrderMessageRepository(application),
        OrderDadosPagamentoRepository(application)
    ) as T
}
