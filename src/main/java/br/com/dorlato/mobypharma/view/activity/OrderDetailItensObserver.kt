/*
 * After the items are read, it starts the attachments read and passes the items along with it.
 */
package br.com.dorlato.mobypharma.view.activity

import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.data.model.OrderItemModel

/**
 * Passes the items on and reads the order's attachments.
 */
internal class OrderDetailItensObserver(val parent: OrderDetailSaveDbObserver) : Observer<List<OrderItemModel>> {
    override fun onChanged(itens: List<OrderItemModel>?) {
        // Four parents up is the activity that owns the chain's observers.
        val activity = parent.parent.parent.parent
        // Reads attachments by the local id, the same id the items used.
        activity.observerGetAttachments = activity.orderViewModel.getAttachments(activity.orderModel.id)
        activity.observerGetAttachments?.observe(activity, OrderDetailSyncAttachments(parent = this, itens = itens))
    }
}
