/*
 * Links one step of the order-detail chain to the next. The activity is reached through
 * parent.parent and keeps the order. The LiveData returned by saveOrderDB is stored on the
 * activity and observed with OrderDetailSaveDbObserver, which gets this observer as its parent.
 */
package br.com.dorlato.mobypharma.view.activity

import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.data.model.OrderModel

/**
 * First step after the detail sync: keeps the order read from the database and saves it again
 * before its items are read.
 */
internal class OrderDetailSyncByApiIdObserver(val parent: OrderDetailSyncObserver) : Observer<OrderModel> {
    override fun onChanged(order: OrderModel?) {
        val activity = parent.parent
        // No order stored under this apiID: nothing to show, the loading just ends.
        if (order == null) {
            activity.orderViewModel.loading.value = false
            return
        }
        activity.orderModel = order
        activity.observerSaveOrderDB = activity.orderViewModel.saveOrderDB(order)
        activity.observerSaveOrderDB?.observe(activity, OrderDetailSaveDbObserver(parent = this))
    }
}
