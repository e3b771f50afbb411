/*
 * Keeps the attachments and passes them, together with the items, on to the payment data read.
 */
package br.com.dorlato.mobypharma.view.activity

import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel

/**
 * Keeps the attachments and reads the stored payment data, the last step before the screen is
 * filled by OrderDetailDadosObserver.
 */
internal class OrderDetailSyncAttachments(
    val parent: OrderDetailItensObserver,
    private val itens: List<OrderItemModel>?
) : Observer<List<IModel>> {

    /**
     * Public, so the next observer, which receives this object, can reach the attachments.
     */
    var listAttachments: List<IModel> = emptyList()

    override fun onChanged(attachments: List<IModel>?) {
        // A null emission is kept as an empty list.
        listAttachments = attachments ?: emptyList()
        // Five parents up is the activity that owns the chain's observers.
        val activity = parent.parent.parent.parent.parent
        activity.observerGetDadosPagamento = activity.orderViewModel.getDadosPagamentoDB(activity.orderModel.id)
        activity.observerGetDadosPagamento?.observe(activity, OrderDetailDadosObserver(this, itens))
    }
}
