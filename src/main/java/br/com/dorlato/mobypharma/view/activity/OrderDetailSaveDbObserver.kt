/*
 * Once the order is saved, it starts reading the order's items by the local id.
 */
package br.com.dorlato.mobypharma.view.activity

import androidx.lifecycle.Observer

/**
 * Once the order is saved, reads its items from the database.
 */
internal class OrderDetailSaveDbObserver(val parent: OrderDetailSyncByApiIdObserver) : Observer<Boolean> {
    /**
     * Runs on any emission, whatever saved holds, including false.
     */
    override fun onChanged(saved: Boolean?) {
        val activity = parent.parent.parent
        activity.observerGetItens = activity.orderViewModel.getItens(activity.orderModel.id)
        activity.observerGetItens?.observe(activity, OrderDetailItensObserver(parent = this))
    }
}
