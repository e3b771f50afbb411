/*
 * Works on the activity's views and orderViewModel directly, so it expects that activity to be
 * showing. Because it detaches the activity's observers first, it fills the screen once per load.
 */
package br.com.dorlato.mobypharma.view.activity

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.BuildConfig
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.fromHtml
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel

/**
 * This observer fills the confirmation screen with the greeting, the billet message, the thanks
 * text and the barcode number.
 */
internal class OrderBilletSendSuccessfulDadosObserver(
    private val activity: OrderBilletSendSuccessfulActivity,
    private val userPrefs: UserPrefs
) : Observer<OrderDadosPagamentoModel?> {
    override fun onChanged(model: OrderDadosPagamentoModel?) {
        // The activity's observers on observerGetDB are detached first.
        activity.observerGetDB?.removeObservers(activity)
        // The user's name is formatted into an HTML string and rendered; a null name is formatted
        // as "null".
        activity.findViewById<TextView>(R.id.text_hello).text = activity.getString(
            R.string.label_order_received_hello,
            userPrefs.name
        ).fromHtml()
        activity.findViewById<TextView>(R.id.text_billet_send).text =
            activity.getString(R.string.label_order_boleto_send_successful)
                .fromHtml()
        // The store name comes from the build configuration, not from the payment data.
        activity.findViewById<TextView>(R.id.text_thanks).text = activity.getString(
            R.string.label_order_received_thanks,
            BuildConfig.storeName
        )
            .fromHtml()

        // A null model or a null barcode hides the barcode view, but the click listener below is
        // still attached.
        if (model?.barCodeNumber != null) {
            // The null check above covers the !!.
            activity.findViewById<TextView>(R.id.text_barcode_number).text =
                model!!.barCodeNumber
        }else{
            // The view is hidden rather than cleared, so its default text never shows.
            activity.findViewById<TextView>(R.id.text_barcode_number).visibility = View.GONE
        }
        // A tap copies the number through OrderBilletBarcodeClickListener.
        activity.findViewById<TextView>(R.id.text_barcode_number)
            .setOnClickListener(OrderBilletBarcodeClickListener())

        // Loading is cleared on every emission, whether or not a barcode was present.
        activity.orderViewModel.loading.value = false
    }
}
