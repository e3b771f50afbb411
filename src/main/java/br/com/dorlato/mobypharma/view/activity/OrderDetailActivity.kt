/*
 * Shows one order's details, identified by an API id read from the intent, and lets the user open
 * messages, pay, repeat the order or open a Pix code. Loading runs as a chain of LiveData
 * observers. sync asks the order view model to sync the order, and OrderDetailSyncObserver then
 * fetches the order by API id. The chain ends in OrderDetailDadosObserver, which sets
 * orderAttachmentList, the filtered items and orderDadosPagamento here and then calls updateModel.
 * updateModel reads orderModel and orderAttachmentList, so both must be set before it runs.
 * Returning from a screen started here with result 200, and a status change seen by the Pix
 * polling, both re-run sync.
 */
package br.com.dorlato.mobypharma.view.activity

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.dorlato.app.view.adapter.OrderItemAdapter
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.OrderViewModelFactory
import br.com.dorlato.mobypharma.core.factory.SettingsViewModelFactory
import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil
import br.com.dorlato.mobypharma.core.utils.WebViewUtil
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.core.viewmodel.SettingsViewModel
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.view.adapter.OrderAttachmentAdapter
import br.com.dorlato.mobypharma.view.ui_custom.StandartSwipeRefreshLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.fixedRateTimer

import org.json.JSONObject

class OrderDetailActivity : BaseActivity() {

    /**
     * Fixed-rate timer behind the Pix countdown and status polling. It is cancelled before
     * setPixCounter starts a new one, when the Pix view button is tapped, and in onDestroy.
     */
    private var pixTimer: Timer? = null
    lateinit var orderViewModel: OrderViewModel
    lateinit var settingsViewModel: SettingsViewModel
    /**
     * Handles for the LiveData chain that sync starts. At the end of a completed chain,
     * OrderDetailDadosObserver removes this activity's observers from four of them.
     */
    var observerSyncOrderDetail: LiveData<Boolean>? = null
    var observerGetByApiID: MutableLiveData<OrderModel>? = null
    var observerGetAttachments: MutableLiveData<List<IModel>>? = null
    var observerGetItens: MutableLiveData<List<OrderItemModel>>? = null
    var observerGetDadosPagamento: MutableLiveData<OrderDadosPagamentoModel>? = null
    var observerSaveOrderDB: MutableLiveData<Boolean>? = null
    private lateinit var userPrefs: UserPrefs

    /**
     * Set by OrderDetailDadosObserver just before it calls updateModel. It is read by updateModel
     * and by the attachment click handler.
     */
    lateinit var orderAttachmentList: List<IModel>
    var orderDadosPagamento: OrderDadosPagamentoModel? = null
    private lateinit var orderAttachmentAdapter: OrderAttachmentAdapter
    private lateinit var orderItemAdapter: OrderItemAdapter
    /**
     * Starts true so the first onResume syncs. onResume clears it, and openMessages sets it again
     * so that coming back from the message screen refreshes the order.
     */
    private var syncOnResume: Boolean = true

    /**
     * Stays 0 when the intent carries neither id extra.
     */
    var apiID: Int = 0
    lateinit var orderModel: OrderModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        apiID = intent.getIntExtra(EXTRA_API_ID, 0)
        // EXTRA_ID, when present, overrides EXTRA_API_ID. It arrives as a string and is parsed
        // with toInt, so a non-numeric value throws NumberFormatException here.
        if (intent.hasExtra(EXTRA_ID)) {
            apiID = intent.getStringExtra(EXTRA_ID)!!.toInt()
        }

        userPrefs = UserPrefs(applicationContext);
        orderViewModel = ViewModelProviders.of(
            this,
            OrderViewModelFactory(application)
        ).get(OrderViewModel::class.java)

        settingsViewModel = ViewModelProviders.of(
            this,
            SettingsViewModelFactory(application)
        ).get(SettingsViewModel::class.java)

        // Content and action buttons start hidden. onActivityResult hides them again before it
        // re-syncs.
        findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutButtons).visibility = View.GONE

        orderViewModel.loading.observe(this, OrderDetailLoadingObserver(activity = this))

        orderViewModel.alertMessage.observe(this, object : Observer<String> {
            override fun onChanged(message: String) {
                showMessage(message)
            }
        })

        orderAttachmentAdapter = OrderAttachmentAdapter(applicationContext, true)
        findViewById<RecyclerView>(R.id.listViewAttachments).adapter = orderAttachmentAdapter
        findViewById<RecyclerView>(R.id.listViewAttachments).layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.listViewAttachments).setHasFixedSize(false)

        orderItemAdapter = OrderItemAdapter(activity = this)
        findViewById<RecyclerView>(R.id.listViewItens).adapter = orderItemAdapter
        findViewById<RecyclerView>(R.id.listViewItens).layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.listViewItens).setHasFixedSize(false)

        orderAttachmentAdapter.setOnClickItem(object : OrderAttachmentAdapter.OnClickItem {
            override fun onClick(model: OrderAttachmentModel) {
                // Attachments whose description matches the barcode label do not open the slider.
                if (model.description != getString(R.string.label_attachment_type_barcode)) {
                    val intent = Intent(this@OrderDetailActivity, ImageSliderActivity::class.java)
                    // The slider receives only image attachments: entries that are not
                    // OrderAttachmentModel, barcode-typed entries and entries whose image failed
                    // to load are all dropped. The start position is the tapped model's index in
                    // this filtered list. For example, if the first attachment failed to load,
                    // tapping the third opens at position 1.
                    val list = arrayListOf<IModel>()
                    for (value in orderAttachmentList) {
                        if (value is OrderAttachmentModel) {
                            if (value.orderAttachmentType == null
                                || value.orderAttachmentType != EnumOrderUtil.OrderAttachmentType.barcode.orderAttachmentType
                            ) {
                                if (!value.loadImgError) {
                                    list.add(value)
                                }
                            }
                        }
                    }
                    intent.putExtra("EXTRA_ARRAY_LIST_SLIDER", list)
                    intent.putExtra("EXTRA_INITIAL_POSITION", list.indexOf(model))
                    // Request code 0 is used for every screen started here. onActivityResult
                    // ignores the request code and checks only the result code.
                    startActivityForResult(intent, 0)
                }
            }
        })

        // Opens the message screen with animation and marks the order for a re-sync when this
        // screen resumes.
        findViewById<FrameLayout>(R.id.btnMessage).setOnClickListener {
            openMessages()
        }

        // Starts the payment flow, which first shows loading and then looks up the payment
        // provider setting.
        findViewById<FrameLayout>(R.id.btnPay).setOnClickListener {
            openPayment()
        }

        findViewById<FrameLayout>(R.id.btnRepeat).setOnClickListener(
            OrderDetailRepeatClickListener(
                activity = this
            )
        )

        // An ACTION extra of MESSAGES opens the message screen straight away without a transition.
        // openMessages and openPayment both remove this extra from the activity's intent.
        if (intent.hasExtra(ACTION)) {
            when (intent.getStringExtra(ACTION)) {
                MESSAGES -> {
                    openMessages(false)
                }
            }
        }

        // Pull-to-refresh runs a full sync with the loading indicator shown.
        findViewById<StandartSwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                sync()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Syncs only on the first resume or after openMessages set the flag. Returning from other
        // screens depends on onActivityResult instead.
        if (syncOnResume) {
            sync()
        }
        syncOnResume = false
    }

    /**
     * Get Order select API
     * Get all data in detail order
     * Get order attachments
     * Update order items
     * Update UI data
     */
    fun sync(showLoading: Boolean = true) {
        // With showLoading false, as in the Pix polling, no spinner is shown. The flag goes to
        // OrderDetailSyncObserver, and OrderDetailDadosObserver later passes the showLoading it
        // finds up the chain as setPixSection's setCounter, so a quiet sync does not restart the
        // countdown.
        if (showLoading) {
            orderViewModel.loading.value = true
        }

        // Each call creates a new LiveData and attaches a new observer. Earlier ones are detached
        // only when OrderDetailDadosObserver finishes a chain.
        observerSyncOrderDetail = orderViewModel.syncOrderDetail(apiID)
        observerSyncOrderDetail?.observe(this, OrderDetailSyncObserver(parent = this, showLoading = showLoading))
    }

    /**
     * Opens the Braspag payment chooser for this order. It then clears the loading flag that
     * openPayment set before it asked for the provider setting. Passing animated=false suppresses
     * the transition.
     */
    fun goToBraspag(animated: Boolean = true) {
        val intent = Intent(this, OrderChoosePaymentTypeBraspagActivity::class.java)
        intent.putExtra(EXTRA_API_ID, orderModel.apiid)

        if (!animated) {
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        }

        startActivityForResult(intent, 0)
        orderViewModel.loading.value = false
    }

    fun goToPagseguro(animated: Boolean = true) {
        // Pagseguro is offered only for totals strictly above 5. A null total, exactly 5 or 4.99
        // all show the minimum-value message instead.
        if (orderModel.valorTotal != null && orderModel.valorTotal!! > 5) {
            val intent = Intent(this, OrderChoosePaymentTypePagseguroActivity::class.java)
            intent.putExtra(EXTRA_API_ID, orderModel.apiid)
            if (!animated) {
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
            startActivityForResult(intent, 0)
            orderViewModel.loading.value = false
        } else {
            // The message reaches the user through the alertMessage observer that onCreate
            // registered.
            orderViewModel.alertMessage.value = getString(R.string.label_order_payment_pagseguro_minvalue)
            orderViewModel.loading.value = false
        }
    }

    /**
     * Same flow as goToBraspag, aimed at the MobyPay chooser.
     */
    fun goToMobypay(animated: Boolean = true) {
        val intent = Intent(this, OrderChoosePaymentTypeMobyPayActivity::class.java)
        intent.putExtra(EXTRA_API_ID, orderModel.apiid)

        if (!animated) {
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        }

        startActivityForResult(intent, 0)
        orderViewModel.loading.value = false
    }

    fun errorLoadPagamento() {
        // Shown through the alertMessage observer registered in onCreate.
        orderViewModel.alertMessage.value = getString(R.string.error_standard_request_internet)
    }

    /**
     * Renders orderModel, orderAttachmentList and orderDadosPagamento into the views. The whole
     * body sits in a try block, so any exception, including an uninitialized lateinit, only prints
     * its message, and the views not yet updated keep their previous state. The loading value is
     * applied after the try block, so it is set even when rendering stops partway.
     */
    fun updateModel(valueOrderViewModelLoading: Boolean? = null) {
        try {
            // A null status counts as 0. Statuses above 1 show the total instead of the
            // more-information text.
            if ((orderModel.statusPedidoId ?: 0) > 1) {
                findViewById<TextView>(R.id.textMoreInformation).visibility = View.GONE
                findViewById<TextView>(R.id.textValorTotal).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textValorTotal).text = resources.getString(
                    R.string.label_order_price,
                    DecimalFormat(resources.getString(R.string.format_price)).format(
                        orderModel.valorTotal ?: 0.0
                    )
                )
                findViewById<TextView>(R.id.textValorTotal).backgroundTintList =
                    ColorStateList.valueOf(orderModel.getStatusColor(resources, theme))
            } else {
                findViewById<TextView>(R.id.textValorTotal).visibility = View.GONE
                findViewById<TextView>(R.id.textMoreInformation).visibility = View.VISIBLE
            }

            findViewById<FrameLayout>(R.id.layoutImgStatus).backgroundTintList =
                ColorStateList.valueOf(orderModel.getStatusColor(resources, theme))
            findViewById<CircleImageView>(R.id.imgStatus).setImageResource(orderModel.getStatusIcon())
            findViewById<TextView>(R.id.labelOrderTitle).text = resources.getString(
                R.string.label_order_item_number,
                orderModel.numeroPedido.toString()
            )
            findViewById<TextView>(R.id.labelOrderDescription).text =
                orderModel.statusPedidoDescricao

            // Only a non-empty filtered list is swapped in. A null or empty list hides the
            // RecyclerView but leaves the adapter's old contents in place.
            if (orderModel.itens != null && !orderModel.itens!!.isEmpty()) {
                findViewById<RecyclerView>(R.id.listViewItens).visibility = View.VISIBLE
                orderItemAdapter.swap(orderModel.itens!!)
            } else {
                findViewById<RecyclerView>(R.id.listViewItens).visibility = View.GONE
            }

            // The breakdown uses the same threshold as the total above: status 2 or more shows it,
            // while null, 0 or 1 hides the whole section.
            if ((orderModel.statusPedidoId ?: 0) > 1) {
                findViewById<LinearLayout>(R.id.layoutItens).visibility = View.VISIBLE
                findViewById<TextView>(R.id.labelItemTotalSum).text = resources.getString(
                    R.string.label_order_price,
                    DecimalFormat(resources.getString(R.string.format_price)).format(
                        orderModel.valorItens
                    )
                )
                findViewById<TextView>(R.id.labelItemAdditionalValue).text = resources.getString(
                    R.string.label_order_price,
                    DecimalFormat(resources.getString(R.string.format_price)).format(
                        orderModel.valorAdicional ?: 0.0
                    )
                )
                findViewById<TextView>(R.id.labelItemDiscount).text =
                    resources.getString(
                        R.string.label_order_price,
                        DecimalFormat(resources.getString(R.string.format_price)).format(
                            orderModel.valorDesconto ?: 0.0
                        )
                    )
                findViewById<TextView>(R.id.labelItemTotalPay).text = resources.getString(
                    R.string.label_order_price,
                    DecimalFormat(resources.getString(R.string.format_price)).format(
                        orderModel.valorTotal ?: 0.0
                    )
                )

                // The additional-value and discount rows appear only for amounts strictly above
                // zero. A null amount or 0.0 hides the row.
                if (orderModel.valorAdicional != null && orderModel.valorAdicional!! > 0) {
                    findViewById<LinearLayout>(R.id.layoutItemAddValue).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.layoutItemAddValue).visibility = View.GONE
                }

                if (orderModel.valorDesconto != null && orderModel.valorDesconto!! > 0) {
                    findViewById<LinearLayout>(R.id.layoutItemDiscount).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.layoutItemDiscount).visibility = View.GONE
                }
            } else {
                findViewById<LinearLayout>(R.id.layoutItens).visibility = View.GONE
            }

            // For store pickup, a null or empty lockers value in the user prefs shows the store
            // hint, and anything else shows the pickup label. Every other delivery type is shown
            // as home delivery.
            if (orderModel.tipoRetiradaPedido == EnumOrderUtil.OrderDeliveryRetiradaType.loja.orderDeliveryRetiradaType) {
                if (userPrefs.lockers == null || userPrefs.lockers?.length() == 0) {
                    findViewById<TextView>(R.id.textDeliveryType).text =
                        getString(R.string.hint_radio_delivery_store)
                } else {
                    findViewById<TextView>(R.id.textDeliveryType).text =
                        getString(R.string.label_retirar)
                }
                findViewById<ImageView>(R.id.imgDeliveryType).setImageResource(R.drawable.ic_store)
            } else {
                findViewById<TextView>(R.id.textDeliveryType).text =
                    getString(R.string.hint_radio_delivery_home)
                findViewById<ImageView>(R.id.imgDeliveryType).setImageResource(R.drawable.ic_home)
            }

            // The load-error text replaces the address only when both street and number are null.
            if (orderModel.endereco == null && orderModel.numero == null) {
                findViewById<TextView>(R.id.itemDeliveryErrorLoad).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.itemDelivery).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.itemDeliveryErrorLoad).visibility = View.GONE
                findViewById<LinearLayout>(R.id.itemDelivery).visibility = View.VISIBLE
                findViewById<TextView>(R.id.labelAddress1).text =
                    "${capitalize(orderModel.endereco)}, ${capitalize(orderModel.numero)}"
                findViewById<TextView>(R.id.labelAddress2).text =
                    "${capitalize(orderModel.bairro)} - ${capitalize(orderModel.cidade)}/${orderModel.estado} ${orderModel.cep}"
            }

            // Only null hides the observations. An empty string still shows the title and an empty
            // text.
            if (orderModel.observacoesAdicionais != null) {
                findViewById<LinearLayout>(R.id.titleObservacoes).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textObservacoes).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textObservacoes).text =
                    orderModel.observacoesAdicionais
            } else {
                findViewById<LinearLayout>(R.id.titleObservacoes).visibility = View.GONE
                findViewById<TextView>(R.id.textObservacoes).visibility = View.GONE
            }

            if (orderModel.podeRepetir()) {
                findViewById<FrameLayout>(R.id.btnRepeat).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.btnRepeat).visibility = View.GONE
            }

            if (orderModel.podePagar()) {
                findViewById<FrameLayout>(R.id.btnPay).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.btnPay).visibility = View.GONE
            }

            // orderAttachmentList holds IModel entries. A list whose first entry is not an
            // OrderAttachmentModel is treated as having no attachments, and the adapter is not
            // swapped.
            if (orderAttachmentList.isNotEmpty() && orderAttachmentList.first() is OrderAttachmentModel) {
                findViewById<LinearLayout>(R.id.layoutTitleAttachment).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.listViewAttachments).visibility = View.VISIBLE
                orderAttachmentAdapter.swap(orderAttachmentList)
            } else {
                findViewById<LinearLayout>(R.id.layoutTitleAttachment).visibility = View.GONE
                findViewById<RecyclerView>(R.id.listViewAttachments).visibility = View.GONE
            }

            if (orderModel.novasMensagensCount > 0) {
                findViewById<TextView>(R.id.badgeCountMessages).visibility = View.VISIBLE
                findViewById<TextView>(R.id.badgeCountMessages).text =
                    orderModel.novasMensagensCount.toString()
            } else {
                findViewById<TextView>(R.id.badgeCountMessages).visibility = View.GONE
            }

            // The billet block needs a barcode number and a status of either awaiting
            // authorization or awaiting payment. Its click listeners are set again on every
            // updateModel call and read orderDadosPagamento when tapped, so they always use the
            // latest payment data.
            if (orderDadosPagamento?.barCodeNumber != null && (orderModel.statusPedidoId == EnumOrderUtil.OrderStatusId.aceito_aguardando_autorizacao.orderStatusId ||
                        orderModel.statusPedidoId == EnumOrderUtil.OrderStatusId.aceito_aguardando_pagamento.orderStatusId)
            ) {
                findViewById<LinearLayout>(R.id.layoutBillet).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textBilletBarcode).text =
                    orderDadosPagamento?.barCodeNumber
                findViewById<TextView>(R.id.textBilletBarcode).setOnClickListener {
                    copyToClipboard(findViewById<TextView>(R.id.textBilletBarcode).text.toString())
                }

                if (orderDadosPagamento?.boletoUrl != null) {
                    findViewById<FrameLayout>(R.id.btnOpenBillet).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.btnOpenBillet).setOnClickListener {
                        WebViewUtil().openWebView(orderDadosPagamento?.boletoUrl!!, this)
                    }
                } else {
                    findViewById<FrameLayout>(R.id.btnOpenBillet).visibility = View.GONE
                }

                findViewById<FrameLayout>(R.id.btnShareBillet).setOnClickListener {
                    val orderLabel = getString(
                        R.string.label_order_item_number,
                        orderModel.numeroPedido.toString()
                    )

                    // Shares the order label, the barcode and the billet link as plain text
                    // through the system chooser.
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TITLE, orderLabel)
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "${orderLabel}\n\n${orderDadosPagamento?.barCodeNumber}\n\n${orderDadosPagamento?.boletoUrl}"
                    )
                    sendIntent.type = "text/plain"
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    startActivity(shareIntent)
                }
            } else {
                findViewById<LinearLayout>(R.id.layoutBillet).visibility = View.GONE
            }
        } catch (e: Exception) {
            println(e.message)
        }

        if (valueOrderViewModelLoading != null) {
            orderViewModel.loading.value = valueOrderViewModelLoading
        }
    }

    fun openMessages(animated: Boolean = true) {
        // The ACTION extra is removed from the activity's own intent; the local val declared next
        // shadows that name for the rest of the method.
        intent.removeExtra(ACTION)

        val intent = Intent(applicationContext, OrderMessageActivity::class.java)
        intent.putExtra(EXTRA_API_ID, apiID)

        if (!animated) {
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        }

        // Makes the next onResume re-sync, so the unread-message count shown in the badge is
        // reloaded after the user leaves the message screen.
        syncOnResume = true
        startActivity(intent)
    }

    fun openPayment(animated: Boolean = true) {
        // Loading stays on until OrderDetailPaymentObserver handles the value of the
        // MobyPayProvedorPagamento tenant setting. The goTo methods and the Pagseguro minimum
        // check clear it again.
        intent.removeExtra(ACTION)
        orderViewModel.loading.value = true
        settingsViewModel.getTenantSettingsForKey("MobyPayProvedorPagamento")
            .observe(this, OrderDetailPaymentObserver(activity = this, animated = animated))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Applies OrderDetailCapitalizeWords to each space-separated word, rejoins the words with
     * single spaces and trims trailing whitespace. A null input returns null.
     */
    fun capitalize(string: String?): String? {
        if (string  == null) {
            return null
        }
        return string.split(" ").joinToString(" ", transform = OrderDetailCapitalizeWords).trimEnd()
    }

    @SuppressLint("SetTextI18n")
    fun setPixSection(setCounter: Boolean = true) {
        // With setCounter false, any countdown already running is left as it is. This is how a
        // quiet re-sync from the polling avoids restarting it.
        findViewById<LinearLayout>(R.id.pixSection).visibility = View.VISIBLE

        findViewById<FrameLayout>(R.id.btnPixView).setOnClickListener {
            // Stops the countdown and polling before the Pix payment screen opens. That screen
            // receives only the order's ApiID, as a JSON string.
            if (pixTimer != null) {
                pixTimer!!.cancel()
            }
            val objPayment = JSONObject()
            objPayment.put("ApiID", orderModel.apiid)
            val intent = Intent(this, OrderPaymentPixActivity::class.java)
            intent.putExtra("OBJECT_PAYMENT", objPayment.toString())
            startActivityForResult(intent, 0)
        }

        if (setCounter){
            setPixCounter()
        }
    }

    /**
     * Counts down the hour the Pix QR code stays valid and checks the
     * order status every 15 seconds.
     */
    @SuppressLint("SetTextI18n")
    private fun setPixCounter(){
        // Cancelling first means repeated calls never run two timers at once. qrGeneratedAt must
        // be non-null, or the !! throws.
        pixTimer?.cancel()
        val calendar: Calendar = DateUtil.dateToCalendar(orderModel.qrGeneratedAt!!)
        calendar.add(Calendar.HOUR, 1)
        val endTime = calendar.time
        // progress is the number of whole seconds left until one hour after the QR code was
        // generated. For a code generated 20 minutes ago it is about 2400. It is negative once the
        // hour has passed, so the first tick then goes straight to the expired branch.
        var progress: Long = TimeUnit.MILLISECONDS.toSeconds(endTime.time - DateUtil.dateNow().time)
        var minutes: Long = 59
        var seconds: Long = 59

        // Ticks every second, starting immediately, on a non-daemon timer thread. Each tick moves
        // to the UI thread, so progress and the views are changed only there. Because the tick
        // decrements before it displays, 2400 is first shown as 2399.
        pixTimer = fixedRateTimer("timerQrCode", false, 0, 1000) {
            runOnUiThread {
                progress--
                if (progress >= 0) {
                    // For progress 2399, minutes is 39 and seconds is 59, shown as 39:59.
                    minutes = (progress % 5400) / 60
                    seconds = (progress % 60)
                    findViewById<ProgressBar>(R.id.progressBarHorizontalPix).progress = progress.toInt()
                    findViewById<TextView>(R.id.textPixHourMinute).text = String.format("%02d:%02d", minutes, seconds)

                    // Every 15th second the order is fetched from the API; the callback's
                    // orderModel is that fetched copy, not the activity field. Once its status is
                    // no longer awaiting payment, sync(false) refreshes the screen without a
                    // spinner and without restarting the countdown.
                    if (progress % 15 == 0L){
                        orderViewModel.getOrderDetailsApi(apiID).subscribe({ orderModel ->
                            if (orderModel.statusPedidoId != EnumOrderUtil.OrderStatusId.aceito_aguardando_pagamento.orderStatusId) {
                                sync(false)
                            }
                        }, { e ->
                            Log.d("${this@OrderDetailActivity}", "Error ${e.message}")
                        })
                    }
                } else {
                    // When time runs out, the display is pinned at 00:00, the Pix button is hidden
                    // and the expired label is shown. this.cancel() then stops the TimerTask,
                    // because this resolves to the receiver of the fixedRateTimer lambda.
                    progress = 0
                    minutes = 0
                    seconds = 0

                    findViewById<TextView>(R.id.textPixHourMinute).text = String.format("%02d:%02d", minutes, seconds)
                    findViewById<FrameLayout>(R.id.btnPixView).visibility = View.GONE
                    findViewById<TextView>(R.id.qrCodeExpiredLabel).visibility = View.VISIBLE
                    this.cancel()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer thread is non-daemon, so it is stopped here to keep it from ticking after the
        // screen is gone.
        if (pixTimer != null) {
            pixTimer!!.cancel()
        }
    }

    override fun onBackPressed() {
        // Reports result 311 to the caller for both the back key and the toolbar up button, since
        // onOptionsItemSelected routes the up button here.
        setResult(311)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result 200 from any screen started here hides the content again and re-syncs with the
        // spinner. Any other result code leaves the screen unchanged.
        if (resultCode == 200) {
            findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutButtons).visibility = View.GONE
            sync()
        }
    }

    companion object {
        const val MESSAGES = "MESSAGES"
        const val PAYMENT = "PAYMENT"
        const val EXTRA_API_ID = "EXTRA_API_ID"
        const val EXTRA_ID = "EXTRA_ID"
        const val ACTION = "ACTION"
    }
}
