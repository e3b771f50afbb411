/*
 * Confirmation screen after a billet order: it shows the loading mask, asks OrderViewModel for the
 * order's stored payment data and hands the result to OrderBilletSendSuccessfulDadosObserver,
 * which fills the texts and clears loading. That observer reaches back into this activity for
 * orderViewModel and observerGetDB, so both must be set before the data arrives.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.OrderViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel

/**
 * Confirms that the billet was sent and shows its barcode from the stored payment data of the
 * order given in EXTRA_ORDER_ID (the order's local id).
 */
class OrderBilletSendSuccessfulActivity : BaseActivity() {

    lateinit var orderViewModel: OrderViewModel
    /**
     * Kept as a field so the observer can remove itself after the first emission.
     */
    var observerGetDB: MutableLiveData<OrderDadosPagamentoModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_billet_send_successful)

        orderViewModel = ViewModelProviders.of(this, OrderViewModelFactory(application))
            .get(OrderViewModel::class.java)

        val viewLoading = findViewById<View>(R.id.viewLoading)
        // Attached before loading is set true, so the mask is visible at once.
        orderViewModel.loading.observe(this) { loading ->
            val visibility = if (loading) View.VISIBLE else View.GONE
            viewLoading.findViewById<View>(R.id.viewLoading_mask).visibility = visibility
            viewLoading.findViewById<View>(R.id.viewLoading_progress).visibility = visibility
        }
        orderViewModel.loading.value = true

        val userPrefs = UserPrefs(applicationContext)

        // A missing extra reads as order id 0.
        observerGetDB = orderViewModel.getDadosPagamentoDB(intent.getLongExtra(EXTRA_ORDER_ID, 0))
        observerGetDB?.observe(this, OrderBilletSendSuccessfulDadosObserver(this, userPrefs))
    }

    companion object {
        const val EXTRA_ORDER_ID = "EXTRA_ORDER_ID"
    }
}
