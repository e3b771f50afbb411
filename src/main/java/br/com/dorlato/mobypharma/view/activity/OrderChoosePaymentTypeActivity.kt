/*
 * Loads an order by the id passed in the intent and shows its payment methods in two lists: pay
 * now online, and pay on pickup or delivery. Tapping an item opens the matching payment screen.
 * onCreate sets up the view models, both adapters and the loading and alert observers, then starts
 * the order lookup. When the lookup returns, it replaces orderModel and sets
 * observerGetByApiIDCompleted to true. loadFormasPagamentoApi reads orderModel's delivery and
 * release fields, so it must run after that point. For PagSeguro types it also needs
 * formasPagamentoPagseguro and pagSeguroSessionID set beforehand. A child screen that returns
 * result 200 passes that result up and closes this screen.
 */
package br.com.dorlato.mobypharma.view.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.dorlato.app.view.adapter.NavItemAdapter
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.OrderViewModelFactory
import br.com.dorlato.mobypharma.core.factory.SettingsViewModelFactory
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil
import br.com.dorlato.mobypharma.core.utils.getJSONByDotString
import br.com.dorlato.mobypharma.core.utils.getStringByDotString
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.core.viewmodel.SettingsViewModel
import br.com.dorlato.mobypharma.data.model.NavItemModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import kotlinx.android.synthetic.main.activity_choose_payment_type.*
import org.json.JSONObject

/**
 * The class is open and its state is protected, so the order, the PagSeguro data and the adapters
 * are shared by onCreate, the loaders and every item action built in getListNavItemModel.
 */
open class OrderChoosePaymentTypeActivity : BaseActivity() {

    companion object {
        /**
         * Int extra holding the order's API id; read once in onCreate.
         */
        const val EXTRA_API_ID = "EXTRA_API_ID"

        /**
         * Payment-type codes select both the activation rule in getListNavItemModel and the screen
         * an item opens. BP and PP are used only for the pay-on-pickup list. B, P and M are used
         * for the pay-now list.
         */
        const val PAYMENT_TYPE_BRASPAG = "B"
        const val PAYMENT_TYPE_MOBYPAY = "M"
        const val PAYMENT_TYPE_PAGSEGURO = "P"
        const val PAYMENT_TYPE_BRASPAG_PICKUP = "BP"
        const val PAYMENT_TYPE_PAGSEGURO_PICKUP = "PP"
    }

    protected lateinit var orderViewModel: OrderViewModel
    protected lateinit var settingsViewModel: SettingsViewModel
    protected lateinit var navItemAdapterPagamentoOnline: NavItemAdapter
    protected lateinit var navItemAdapterPagamentoRetirada: NavItemAdapter

    /**
     * Kept so the observer can remove itself after the first order arrives.
     */
    protected var observerGetByApiID: MutableLiveData<OrderModel>? = null
    /**
     * Set to true once orderModel has been replaced by the fetched order; it is the signal that
     * order-dependent loading can start.
     */
    protected var observerGetByApiIDCompleted: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Stays 0 when the intent has no EXTRA_API_ID.
     */
    protected var apiID: Int = 0

    /**
     * PagSeguro options JSON; its "paymentMethods" object supplies the pay-now list for every
     * non-Braspag type. While it is null, that list stays empty.
     */
    protected var formasPagamentoPagseguro: JSONObject? = null
    /**
     * Session data copied into extras for the PagSeguro screen; a null session gives null extras.
     */
    protected var pagSeguroSessionID: Response.PagSeguroSessionID? = null

    /**
     * Empty until the lookup returns; item actions read apiid from whatever model is current at
     * click time.
     */
    protected var orderModel = OrderModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_payment_type)
        // Throws if the activity has no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        apiID = intent.getIntExtra(EXTRA_API_ID, 0)


        orderViewModel = ViewModelProviders.of(
            this,
            OrderViewModelFactory(this.application)
        ).get(OrderViewModel::class.java)

        settingsViewModel = ViewModelProviders.of(
            this,
            SettingsViewModelFactory(this.application)
        ).get(SettingsViewModel::class.java)

        // Both lists are set up the same way: a click runs the item's action from
        // getListNavItemModel, and an item with a null action does nothing.
        navItemAdapterPagamentoOnline = NavItemAdapter(true)
        listViewPagamentoOnline.adapter = navItemAdapterPagamentoOnline

        listViewPagamentoOnline.layoutManager = LinearLayoutManager(
            this.applicationContext
        )
        // Size may change, because each successful load replaces the items through swap.
        listViewPagamentoOnline.setHasFixedSize(false)
        navItemAdapterPagamentoOnline.setOnClickItem(object : NavItemAdapter.OnClickItem {
            override fun onClick(model: NavItemModel) {
                model.action?.invoke()
            }
        })

        // Second list, shown under the label set in loadFormasPagamentoApi (pickup or delivery).
        navItemAdapterPagamentoRetirada = NavItemAdapter(true)
        listViewPagamentoRetirada.adapter = navItemAdapterPagamentoRetirada

        listViewPagamentoRetirada.layoutManager = LinearLayoutManager(
            this.applicationContext
        )
        listViewPagamentoRetirada.setHasFixedSize(false)
        navItemAdapterPagamentoRetirada.setOnClickItem(object : NavItemAdapter.OnClickItem {
            override fun onClick(model: NavItemModel) {
                model.action?.invoke()
            }
        })

        // Set before observing, so the screen starts with the content hidden and the spinner
        // visible. Only a successful load or errorLoadFormasPagamento sets it back to false.
        orderViewModel.loading.value = true
        orderViewModel.loading.observe(this) { loading ->

            scrollView.visibility = if (loading) View.GONE else View.VISIBLE
            viewLoading.findViewById<View>(R.id.viewLoading_progress).visibility = if (loading) View.VISIBLE else View.GONE
        }

        // Alert messages posted by the order view model are shown as dialogs.
        orderViewModel.alertMessage.observe(this) { message ->
            this@OrderChoosePaymentTypeActivity.showMessage(message)
        }

        // Starts the fetch of the order whose id came in the intent.
        this.observerGetByApiID = orderViewModel.getByApiID(apiID)
        this.observerGetByApiID?.observe(this) {

            // Removing the observer on the first value keeps later emissions from overwriting
            // orderModel or firing the completion flag again.
            observerGetByApiID?.removeObservers(this)
            orderModel = it
            observerGetByApiIDCompleted.value = true
        }

    }

     /**
      * The toolbar home arrow behaves like the back button.
      */
     override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)

    }

    /**
     * Defaults to Braspag. Any other value, including M, P or null, takes the PagSeguro branch for
     * the pay-now list.
     */
    protected open fun loadFormasPagamentoApi(paymentType: String? = PAYMENT_TYPE_BRASPAG) {

        // Each call adds a new observer, so calling this twice rebuilds the lists twice.
        orderViewModel.getFormaPagamento(apiID).observe(this) {respFormasPagamento->

            if(respFormasPagamento != null)
            {
                try {

                    // Accepts the response either wrapped in "FormasDePagamento" or bare; a bare one
                    // is wrapped, as the paths below start with "FormasDePagamento".
                    var formasPagamento =  respFormasPagamento
                    if(!formasPagamento.has("FormasDePagamento")){
                        formasPagamento =  JSONObject().put("FormasDePagamento", respFormasPagamento)
                    }
                    var pagarAgora: JSONObject? = null
                    var pagarRetirada: JSONObject? = null

                    // Store pickup reads the "Retirada" paths and the pickup label; any other
                    // delivery type reads "Entrega".
                    if (orderModel.tipoRetiradaPedido == EnumOrderUtil.OrderDeliveryType.store.orderDeliveryType) {

                        textPagamentoRetirada.text =
                            getString(R.string.label_order_payment_type_retirada)

                        // Release type 1 fills only the pay-now source, 2 fills only the pay-later
                        // source, and 3 fills both. Any other value leaves both null, which ends
                        // in the error path below.
                        if (orderModel.tipoLiberacaoPagamento == 1 || orderModel.tipoLiberacaoPagamento == 3) {

                            if (paymentType == PAYMENT_TYPE_BRASPAG) {
                                pagarAgora = getJSONByDotString(
                                    formasPagamento,
                                    "FormasDePagamento.Retirada.PagarAgora"
                                )
                                } else {
                               // The pay-now methods come from PagSeguro. Pix is added only when
                               // the backend's Retirada.PagarAgora has Pix.Ativo equal to "true",
                               // ignoring case.
                               pagarAgora =  this@OrderChoosePaymentTypeActivity.formasPagamentoPagseguro?.let {
                                    getJSONByDotString(it, "paymentMethods")
                                }

                                if(getJSONByDotString(
                                        formasPagamento,
                                        "FormasDePagamento.Retirada.PagarAgora"
                                    )?.let {
                                        getStringByDotString(it, "Pix.Ativo")?.toLowerCase()
                                    } == "true"
                                ) {
                                    val pix = JSONObject()
                                    pix.put("Ativo", true)
                                    // If PagSeguro returned no paymentMethods, pagarAgora is null
                                    // and Pix is silently not added.
                                    pagarAgora?.put("Pix", pix)
                                }
                            }
                        }
                        // Pay-later methods always come from the backend JSON, whatever the
                        // payment type.
                        if (orderModel.tipoLiberacaoPagamento == 2 || orderModel.tipoLiberacaoPagamento == 3)
                            pagarRetirada = getJSONByDotString(
                                formasPagamento,
                                "FormasDePagamento.Retirada.PagarRetirada"
                            )

                    } else {

                        // Same rules as the pickup branch, but using the "Entrega" paths and the
                        // delivery label.
                        textPagamentoRetirada.text =
                            getString(R.string.label_order_payment_type_entrega)

                        if (orderModel.tipoLiberacaoPagamento == 1 || orderModel.tipoLiberacaoPagamento == 3) {

                            if (paymentType == PAYMENT_TYPE_BRASPAG) {
                                pagarAgora = getJSONByDotString(
                                    formasPagamento,
                                    "FormasDePagamento.Entrega.PagarAgora"
                                )
                            } else {
                                // Pay-now methods come from PagSeguro, with the same Pix rule as
                                // above applied to Entrega.PagarAgora.
                                pagarAgora =  this@OrderChoosePaymentTypeActivity.formasPagamentoPagseguro?.let {
                                    getJSONByDotString(it, "paymentMethods")
                                }
                                if(getJSONByDotString(
                                        formasPagamento,
                                        "FormasDePagamento.Entrega.PagarAgora"
                                    )?.let {
                                        getStringByDotString(it, "Pix.Ativo")?.toLowerCase()
                                    } == "true"
                                ) {
                                    val pix = JSONObject()
                                    pix.put("Ativo", true)
                                    pagarAgora?.put("Pix", pix)
                                }
                            }
                        }
                        if (orderModel.tipoLiberacaoPagamento == 2 || orderModel.tipoLiberacaoPagamento == 3)
                            pagarRetirada = getJSONByDotString(
                                formasPagamento,
                                "FormasDePagamento.Entrega.PagarRetirada"
                            )
                    }

                    // Lists start empty, so a section with no source counts as empty in the check
                    // below.
                    var navItemModelOnlineList = ArrayList<NavItemModel>()
                    var navItemModelRetiradaList = ArrayList<NavItemModel>()


                    // The adapter is swapped only when a source exists. Otherwise it keeps its old
                    // items, but the section is hidden below because its list is empty.
                    pagarAgora?.let {
                        navItemModelOnlineList =  getListNavItemModel(
                            it,
                            paymentType,
                            true
                        )

                        navItemAdapterPagamentoOnline.swap(navItemModelOnlineList)

                    }

                    (if(paymentType == PAYMENT_TYPE_PAGSEGURO) PAYMENT_TYPE_PAGSEGURO_PICKUP else PAYMENT_TYPE_BRASPAG_PICKUP).let {pm->

                        pagarRetirada?.let {
                            // The pickup list uses PP when paymentType is P and BP otherwise, so M
                            // also gets BP.
                            navItemModelRetiradaList = getListNavItemModel(
                                it,
                                pm,
                                false
                            )
                            navItemAdapterPagamentoRetirada.swap(navItemModelRetiradaList)
                        }
                    }


                    // Example: with release type 2 and every PagarRetirada entry's Ativo set to
                    // "false", both lists are empty, so the error dialog is shown and the screen
                    // closes.
                    if (navItemModelOnlineList.isEmpty() && navItemModelRetiradaList.isEmpty()) {
                        errorLoadFormasPagamento()
                    } else {
                        layoutPagamentoOnline.visibility = if (navItemModelOnlineList.isNotEmpty()) View.VISIBLE else View.GONE
                        layoutPagamentoRetirada.visibility = if (navItemModelRetiradaList.isNotEmpty()) View.VISIBLE else View.GONE
                    }

                    // Reached only on success; the error paths clear loading inside
                    // errorLoadFormasPagamento.
                    orderViewModel.loading.value = false

                } catch (ex: Exception) {
                    // Any exception while parsing, building items or touching views ends in the
                    // error dialog; its message is logged.
                    errorLoadFormasPagamento(ex.message)
                }
            } else {
                // A null response is handled like a failed request.
                errorLoadFormasPagamento()
            }

        }
    }


    /**
     * Builds one item for each top-level key of formasPagamento that passes the activation rules.
     * pagamentoOnline only affects the debit-card rule.
     */
    fun getListNavItemModel(
        formasPagamento: JSONObject,
        paymentType: String? = PAYMENT_TYPE_BRASPAG,
        pagamentoOnline: Boolean
    ): ArrayList<NavItemModel> {

        val arrayList = ArrayList<NavItemModel>()
        val itFormasPagamento = formasPagamento.keys()

        while (itFormasPagamento.hasNext()) {

            val key = itFormasPagamento.next()

            // Debit card is not offered for online payment
            var isAtivo =  when (key.toLowerCase()) {
                "cartaodebito" -> !pagamentoOnline
                else -> true
            }

            // B and BP need "<key>.Ativo" equal to "true". PP accepts every key. Other types
            // accept pix only when Ativo is "true", credit_card and cartoes always, and boleto
            // only when "<key>.options.<key>.status" is "available". They reject every other key.
            // Paths keep the key's original case.
            isAtivo = isAtivo && when (paymentType) {
                PAYMENT_TYPE_BRASPAG -> getStringByDotString(formasPagamento, "$key.Ativo")?.toLowerCase() == "true"
                PAYMENT_TYPE_BRASPAG_PICKUP -> getStringByDotString(formasPagamento, "$key.Ativo")?.toLowerCase() == "true"
                PAYMENT_TYPE_PAGSEGURO_PICKUP -> true
                else -> {
                    if(key.toLowerCase()=="pix" && getStringByDotString(formasPagamento, "$key.Ativo")?.toLowerCase() == "true")
                        true
                    else if (key.toLowerCase() == "credit_card")
                        true
                    else if (key.toLowerCase() == "cartoes")
                        true
                    else if(key.toLowerCase()=="boleto")
                         getStringByDotString(formasPagamento, "$key.options.$key.status")?.toLowerCase() == "available"
                   else
                        false
                }
            }

            // Rejected keys produce no item at all.
            if (isAtivo) {

                val navItemModel = NavItemModel();

                // The label and icon depend on the lowercased key. Any key not listed here, such
                // as credit_card or cartoes, is shown as a credit card.
                when (key.toLowerCase()) {
                    "dinheiro" -> {
                        navItemModel.text =
                            getString(R.string.label_order_payment_type_money)
                        navItemModel.imgResId = R.drawable.ic_cash
                    }
                    "maquininha" -> {
                        navItemModel.text =
                            getString(R.string.label_order_payment_type_machine)
                        navItemModel.imgResId = R.drawable.ic_credit_card_machine
                    }
                    "cartaodebito" -> {
                        navItemModel.text =
                            getString(R.string.label_order_payment_type_debit_card)
                        navItemModel.imgResId = R.drawable.ic_credit_card
                    }
                    "boleto" -> {
                        navItemModel.text =
                            getString(R.string.label_order_payment_type_boleto)
                        navItemModel.imgResId = R.drawable.ic_boleto
                    }
                    "pix" -> {
                        navItemModel.text =
                            getString(R.string.label_order_payment_type_pix)
                        navItemModel.imgResId = R.drawable.ic_pix
                    }
                    "cheque" -> {
                        navItemModel.text =
                            getString(R.string.label_order_payment_type_checkbook)
                        navItemModel.imgResId = R.drawable.ic_checkbook
                    }
                    else -> {
                        navItemModel.text =
                            getString(R.string.label_order_payment_type_credit_card)
                        navItemModel.imgResId = R.drawable.ic_credit_card
                    }
                }

                // The action captures key, formasPagamento and paymentType. Every screen is
                // started with request code 0, and the result is handled in onActivityResult.
                navItemModel.action = fun() {

                    var obj = JSONObject()

                    // Pix always opens the Pix screen, carrying only ApiID, whatever the payment
                    // type.
                    if(key.toLowerCase()=="pix"){

                        obj.put("ApiID", orderModel.apiid)
                        val intent = Intent(
                            this,
                            OrderPaymentPixActivity::class.java
                        )
                        intent.putExtra("OBJECT_PAYMENT", obj.toString())
                        startActivityForResult(intent, 0)

                    }
                    else{
                        when (paymentType) {
                            PAYMENT_TYPE_BRASPAG -> {
                                obj.put("ApiID", orderModel.apiid)
                                // The key came from keys(), so get(key) finds that method's own
                                // JSON object.
                                obj.put("FormaPagamento", formasPagamento.get(key))
                                obj.put("FormaPagamentoCodigo", key)

                                val intent = Intent(
                                    this,
                                    OrderPaymentOnlineBraspagActivity::class.java
                                )
                                intent.putExtra("OBJECT_PAYMENT", obj.toString())
                                startActivityForResult(intent, 0)
                            }
                            PAYMENT_TYPE_BRASPAG_PICKUP -> {
                                obj.put("ApiID", orderModel.apiid)
                                obj.put("FormaPagamento", formasPagamento.get(key))
                                obj.put("FormaPagamentoCodigo", key)

                                val intent = Intent(
                                    this,
                                    OrderPaymentPickupActivity::class.java
                                )
                                intent.putExtra("OBJECT_PAYMENT", obj.toString())
                                startActivityForResult(intent, 0)
                            }
                            PAYMENT_TYPE_PAGSEGURO -> {
                                obj.put("ApiID", orderModel.apiid)
                                obj.put("FormaPagamento", formasPagamento.get(key))
                                obj.put("FormaPagamentoCodigo", key)

                                val intent = Intent(
                                    this,
                                    OrderPaymentOnlinePagseguroActivity::class.java
                                )
                                // The PagSeguro screen also gets the session, installment limit,
                                // environment, URLs and the full PagSeguro options as a string.
                                intent.putExtra("EXTRA_SESSION_ID", pagSeguroSessionID?.sessionID)
                                intent.putExtra("EXTRA_MAXIMO_PARCELAS", pagSeguroSessionID?.numeroParcelas)
                                intent.putExtra("EXTRA_PAGSEGURO_PRODUCTION", pagSeguroSessionID?.production)
                                intent.putExtra("EXTRA_PAGSEGURO_URL_SERVICE", pagSeguroSessionID?.urlService)
                                intent.putExtra("EXTRA_PAGSEGURO_URL_JAVASCRIPT", pagSeguroSessionID?.urlJavaScript)
                                intent.putExtra("EXTRA_PAGSEGURO_FORMAS_PAGAMENTO_OPTIONS", formasPagamentoPagseguro.toString())
                                intent.putExtra("OBJECT_PAYMENT", obj.toString())
                                startActivityForResult(intent, 0)
                            }
                            PAYMENT_TYPE_PAGSEGURO_PICKUP -> {
                                obj.put("ApiID", orderModel.apiid)
                                obj.put("FormaPagamento", formasPagamento.get(key))
                                obj.put("FormaPagamentoCodigo", key)

                                val intent = Intent(
                                    this,
                                    OrderPaymentPickupActivity::class.java
                                )
                                intent.putExtra("OBJECT_PAYMENT", obj.toString())
                                startActivityForResult(intent, 0)
                            }
                            PAYMENT_TYPE_MOBYPAY -> {
                                // MobyPay sends the whole methods object and a fixed code instead
                                // of the tapped key's entry; the !! throws if apiid is null.
                                obj.put("ApiID", orderModel.apiid!!)
                                obj.put("FormaPagamento", formasPagamento)
                                obj.put("FormaPagamentoCodigo", "cartaocredito")

                                val intent = Intent(
                                    this,
                                    OrderPaymentOnlineMobypayActivity::class.java
                                )
                                intent.putExtra("OBJECT_PAYMENT", obj.toString())
                                startActivityForResult(intent, 0)
                            }
                        }
                    }
                }

                arrayList.add(navItemModel)
            }
        }

        return arrayList
    }

    /**
     * Logs the message, or "error" when there is none, stops the spinner and shows the standard
     * connection error. The activity closes when the dialog button is pressed.
     */
    fun errorLoadFormasPagamento(errorMessage:String?=null){

        Log.d("errLoadFormasPagamento", if(errorMessage == null) "error" else errorMessage)

        orderViewModel.loading.value = false

        showMessage(
            getString(R.string.error_standard_request_internet),
            null,
            DialogInterface.OnClickListener { dialog, which ->
                this@OrderChoosePaymentTypeActivity.finish()
            }
        )

        // Also closes when the dialog is dismissed without the button; nothing happens if
        // alertDialog is null.
        alertDialog?.setOnDismissListener {
            this@OrderChoosePaymentTypeActivity.finish()
        }

        // Hides the lists behind the dialog so no stale options stay visible.
        scrollView.visibility = View.GONE
    }

    /**
     * The request code is ignored. Only result 200 is forwarded to the caller and closes this
     * screen; any other result, including cancel, leaves this screen open so the user can choose
     * another method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == 200) {

            setResult(resultCode)
            finish()
        }
    }

}
