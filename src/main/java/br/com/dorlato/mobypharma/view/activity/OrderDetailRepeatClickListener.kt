/*
 * Repeat button of the order detail screen.
 */
package br.com.dorlato.mobypharma.view.activity

import android.view.View
import br.com.dorlato.mobypharma.R

/**
 * Asks the server to place the order again; a failure comes back as the view model's alert.
 */
internal class OrderDetailRepeatClickListener(private val activity: OrderDetailActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // apiID is the server's order id; each click observes a new LiveData, so repeated taps
        // send repeated requests.
        activity.orderViewModel.repeatOrder(activity.apiID).observe(activity) { success ->
            if (success == true) {
                activity.showMessage(activity.getString(R.string.label_order_repeat_successful))
            }
        }
    }
}
