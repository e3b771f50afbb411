/*
 * Second step of the order-detail load: whatever value sync delivers, it fetches the order by API
 * id and hands the result to OrderDetailSyncByApiIdObserver.
 */
package br.com.dorlato.mobypharma.view.activity

import androidx.lifecycle.Observer

internal class OrderDetailSyncObserver(val parent: OrderDetailActivity, val showLoading: Boolean) : Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        parent.observerGetByApiID = parent.orderViewModel.getByApiID(parent.apiID)
        parent.observerGetByApiID?.observe(parent, OrderDetailSyncByApiIdObserver(parent = this))
    }
}
