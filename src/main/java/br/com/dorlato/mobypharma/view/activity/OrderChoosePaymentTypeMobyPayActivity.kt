/*
 * Loads the online payment options from the Mobypay endpoint after the base activity signals that
 * the api id lookup has completed, always passing payment type "M". It fills the online payment
 * list, sets the pickup or delivery label and hides the pickup payment layout. A null response, an
 * empty list or any exception is sent to errorLoadFormasPagamento.
 */
package br.com.dorlato.mobypharma.view.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil
import br.com.dorlato.mobypharma.data.model.NavItemModel

class OrderChoosePaymentTypeMobyPayActivity : OrderChoosePaymentTypeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The request below is keyed by apiID, so loading runs only when
        // observerGetByApiIDCompleted emits, and again on each later emission.
        observerGetByApiIDCompleted.observe(this) {
            loadFormasPagamentoApi("M")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar Up arrow behaves like the Back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun loadFormasPagamentoApi(paymentType: String?) {

        orderViewModel.getFormaPagamentoMobypay(apiID).observe(this, Observer { it ->
            if (it != null) {
                try {
                    // The response may wrap the options under "FormaDePagamento", and unwrapping
                    // it lets both shapes reach getListNavItemModel.
                    var obj = it
                    if (obj.has("FormaDePagamento")) {
                        obj = obj.getJSONObject("FormaDePagamento")
                    }
                    if (orderModel.tipoRetiradaPedido == EnumOrderUtil.OrderDeliveryType.store.orderDeliveryType) {
                        findViewById<TextView>(R.id.textPagamentoRetirada).text =
                            getString(R.string.label_order_payment_type_retirada)
                    } else {
                        findViewById<TextView>(R.id.textPagamentoRetirada).text =
                            getString(R.string.label_order_payment_type_entrega)
                    }

                    var list = arrayListOf<NavItemModel>()

                    if (obj != null) {
                        list = getListNavItemModel(obj, paymentType, true)
                        // The adapter is swapped even when the list is empty, which clears any
                        // earlier entries.
                        navItemAdapterPagamentoOnline.swap(list)
                    }
                    // An empty option list is handled as a load failure.
                    if(list.isEmpty()) {
                        errorLoadFormasPagamento()
                    }else{
                        findViewById<LinearLayout>(R.id.layoutPagamentoOnline).visibility =
                            if (list.isNotEmpty()) View.VISIBLE else View.GONE
                        findViewById<LinearLayout>(R.id.layoutPagamentoRetirada).visibility = View.GONE
                    }
                    // The loading flag is cleared here only on the success path, and the error
                    // paths go through errorLoadFormasPagamento.
                    orderViewModel.loading.value = false
                } catch (e: Exception) {
                    // JSON access errors, such as a "FormaDePagamento" value that is not an
                    // object, are reported with their message.
                    errorLoadFormasPagamento(e.message)
                }
            } else {
                errorLoadFormasPagamento()
            }
        })
    }
}
