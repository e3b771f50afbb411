/*
 * Loads an order by the ApiID carried in a JSON payment extra, then chooses a payment path from
 * that extra's FormaPagamentoCodigo. Cheque, cash and card-machine payments (the last after the
 * user picks a card brand in a bottom sheet) each build a payload on top of getObjPagamento. Each
 * payload goes through send, which calls setFormaPagamento on the view model and observes the
 * result. While the request runs, send raises the shared loading LiveData that drives the overlay.
 * Any other code opens GetAddressActivity for a result. onCreate must run before send or the
 * builders, because they read orderViewModel and extraObjetoPagamento.
 */
package br.com.dorlato.mobypharma.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.OrderViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.data.model.CartModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import org.json.JSONObject

class OrderPaymentPickupActivity : BaseActivity() {

    /**
     * Assigned in onCreate; send and the observers use it, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var orderViewModel: OrderViewModel

    companion object {
        /**
         * These three codes are matched against FormaPagamentoCodigo in the order observer; any
         * other code goes to the address screen.
         */
        const val CARD_MACHINE = "maquininha"
        const val CASH = "dinheiro"
        const val CHECK = "cheque"
        /**
         * Intent extra key for the payment JSON, carried as a string; send and the address branch
         * forward it under the same key.
         */
        const val OBJECT_PAYMENT = "OBJECT_PAYMENT"
        const val OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO = "FormaPagamento"
        const val OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO_CODIGO = "FormaPagamentoCodigo"
        const val OBJECT_PAYMENT_KEY_API_ID = "ApiID"
        const val CODE_REQUEST_ADDRESS = 1
        /**
         * Result code set just before finish() on every success path, in send and in
         * pagamentoFinalizado.
         */
        const val RESULT_CODE_PAYMENT_SUCCESSFUL = 200
    }

    /**
     * Becomes the PedidoID of every payload; it stays 0 when the extra has no numeric ApiID,
     * because optInt falls back to 0.
     */
    var apiID = 0

    /**
     * Parsed once in onCreate; every payload builder reads the "Forma" code from it.
     */
    var extraObjetoPagamento = JSONObject()
    var observerGetByApiID: MutableLiveData<OrderModel>? = null
    var orderModel: OrderModel = OrderModel()
    /**
     * Set only in the card branch, to the Bandeiras element the user tapped.
     */
    var selectedCard: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_payment_pickup)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        extraObjetoPagamento = JSONObject(intent.getStringExtra(OBJECT_PAYMENT))
        apiID = extraObjetoPagamento.optInt(OBJECT_PAYMENT_KEY_API_ID)

        orderViewModel = ViewModelProviders.of(
            this,
            OrderViewModelFactory(application)
        ).get(OrderViewModel::class.java)

        // One boolean toggles both the spinner and the mask, so the screen is covered while send
        // waits for a result.
        orderViewModel.loading.observe(this, Observer {
            findViewById<View>(R.id.viewLoading).findViewById<View>(R.id.viewLoading_progress).apply {
                visibility = if (it) View.VISIBLE else View.GONE
            }
            findViewById<View>(R.id.viewLoading).findViewById<View>(R.id.viewLoading_mask).apply {
                visibility = if (it) View.VISIBLE else View.GONE
            }
        })

        // Every non-null emission runs the when below again, so a second emission restarts the
        // payment flow.
        observerGetByApiID = orderViewModel.getByApiID(apiID)
        observerGetByApiID?.observe(this,
            Observer<OrderModel> { order ->
                if (order == null) return@Observer
                orderModel = order

                // Re-reads the same intent string; getString throws JSONException if
                // FormaPagamentoCodigo is absent.
                val objetoPagamento = JSONObject(intent.getStringExtra(OBJECT_PAYMENT))
                val formaPagamentoCodigo = objetoPagamento.getString(OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO_CODIGO)

                // Example: a code of "dinheiro" builds the cash payload with TrocoPara set to the
                // order total, while an unknown code opens GetAddressActivity.
                when (formaPagamentoCodigo) {
                    CHECK -> getObjPagamentoCheck().send(TransactionInfoActivity::class.java)
                    CARD_MACHINE -> {
                        // getJSONArray throws if FormaPagamento or Bandeiras is missing; each
                        // element needs a "Bandeira" string for getObjPagamentoCard.
                        val bandeiras = objetoPagamento.getJSONObject(OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO).getJSONArray("Bandeiras")

                        // Let the user pick the card brand before sending the payment
                        ChooseCardBottomSheetDialogFragment(bandeiras).apply {
                            // position indexes the array directly, so the sheet's rows must keep
                            // the array's order.
                            onClickItem = { _, position ->
                                selectedCard = bandeiras.getJSONObject(position)

                                dismiss()

                                getObjPagamentoCard(bandeiras.getJSONObject(position)).send(TransactionInfoActivity::class.java)
                            }
                        }.show(
                            supportFragmentManager,
                            ChooseCardBottomSheetDialogFragment.TAG
                        )
                    }
                    // The cart total is sent as the change-for amount (TrocoPara).
                    CASH -> getObjPagamentoCash(CartModel.calculateTotalAmount(order.itens)).send(TransactionInfoActivity::class.java)
                    else -> startActivityForResult(
                        Intent(this, GetAddressActivity::class.java).putExtra(OBJECT_PAYMENT, extraObjetoPagamento.toString()),
                        CODE_REQUEST_ADDRESS
                    )
                }
            })
    }

    //region pagamento finalizado
    fun pagamentoFinalizado() {
        // Opens the success screen, then closes this one with the success code.
        startActivity(Intent(this, OrderPaymentOnlineSuccessfulActivity::class.java))
        setResult(RESULT_CODE_PAYMENT_SUCCESSFUL); finish()
    }
    //endregion

    private fun JSONObject.send(target: Class<*>) {
        // Raised before observing so the overlay appears at once; the observer lowers it whether
        // the call succeeds or fails.
        orderViewModel.loading.value = true
        // Inside this extension, `this` is the payload JSONObject, so the activity is named
        // explicitly as the lifecycle owner and Intent context.
        orderViewModel.setFormaPagamento(this).observe(this@OrderPaymentPickupActivity) { r ->
            orderViewModel.loading.value = false
            if (r?.success == true) {
                startActivity(Intent(this@OrderPaymentPickupActivity, target).putExtra(OBJECT_PAYMENT, this.toString()))
                setResult(RESULT_CODE_PAYMENT_SUCCESSFUL); finish()
            } else {
                // Falls back to the view model's alertMessage when the result is null or carries
                // no message.
                showMessage(r?.message ?: orderViewModel.alertMessage.value)
            }
        }
    }

    //region getObjPagamentoCheck
    fun getObjPagamentoCheck(): JSONObject {
        // The base payload already sets Codigo to 1; for cheque it is set to 1 again and the other
        // defaults stay.
        val payment = getObjPagamento()
        val formaPagamento = payment.getJSONObject("FormaDePagamento")

        formaPagamento.put("Codigo", 1)
        formaPagamento.put(
            "Forma",
            extraObjetoPagamento.getString(OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO_CODIGO)
        )

        payment.put("FormaDePagamento", formaPagamento)

        return payment
    }
    //endregion

    //region getObjPagamentoCard
    fun getObjPagamentoCard(cardSelected: JSONObject): JSONObject {
        val payment = getObjPagamento()
        val formaPagamento = payment.getJSONObject("FormaDePagamento")

        // Card payments switch Codigo to 0 and copy the chosen element's Bandeira string over the
        // empty default.
        formaPagamento.put("Codigo", 0)
        formaPagamento.put(
            "Forma",
            extraObjetoPagamento.getString(OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO_CODIGO)
        )
        formaPagamento.put("Bandeira", cardSelected.getString("Bandeira"))

        payment.put("FormaDePagamento", formaPagamento)

        return payment
    }
    //endregion

    //region getObjPagamentoCash
    fun getObjPagamentoCash(cashValue: Double): JSONObject {
        val payment = getObjPagamento()
        val formaPagamento = payment.getJSONObject("FormaDePagamento")

        // Cash also uses Codigo 0 and replaces the empty TrocoPara with the numeric total.
        formaPagamento.put("Codigo", 0)
        formaPagamento.put(
            "Forma",
            extraObjetoPagamento.getString(OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO_CODIGO)
        )
        formaPagamento.put("TrocoPara", cashValue)

        payment.put("FormaDePagamento", formaPagamento)

        return payment
    }
    //endregion

    //region getObjPagamento
    fun getObjPagamento(): JSONObject {
        // Base shape for all three variants: PedidoID from apiID, fixed EnderecoCobrancaId and
        // CanalId, and defaults that each builder overwrites where it needs to.
        val response = JSONObject()
        val formaPagamento = JSONObject()

        response.put("PedidoID", apiID)
        response.put("EnderecoCobrancaId", 0)
        response.put("CanalId", 2)
        formaPagamento.put(
            "Codigo",
            1
        )
        formaPagamento.put(
            "Forma",
            extraObjetoPagamento.getString(OBJECT_PAYMENT_KEY_FORMA_PAGAMENTO_CODIGO)
        )
        formaPagamento.put("Bandeira", "")
        formaPagamento.put("TrocoPara", "")
        formaPagamento.put("QuantidadeCheque", 1)
        response.put("FormaDePagamento", formaPagamento)

        return response
    }
    //endregion

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar up arrow only closes this screen, with no result set.
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
