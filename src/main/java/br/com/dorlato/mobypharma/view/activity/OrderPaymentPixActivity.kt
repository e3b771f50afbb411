/*
 * Shows the Pix payment screen for one order. It reads an order id from a JSON intent extra and
 * loads the order through OrderViewModel. It then either offers a button that generates a Pix
 * charge, or shows the QR image, the copy-and-paste string and a one-hour countdown. Each fetch of
 * the order ends in loadData, which switches the layouts and, for an order awaiting payment,
 * restarts a one-second timer. Every 15 seconds that timer asks the API for the order status and
 * closes the screen once the status leaves aceito_aguardando_pagamento. pixTimer and disposables
 * are shared by these paths and released in onDestroy.
 */
package br.com.dorlato.mobypharma.view.activity

import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.OrderViewModelFactory
import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.data.local.UserPrefs
import br.com.dorlato.mobypharma.data.model.OrderModel

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONObject

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.fixedRateTimer

class OrderPaymentPixActivity : BaseActivity() {

    /**
     * Only one countdown runs at a time: loadData cancels the previous Timer before it starts a
     * new one, and onDestroy cancels the last.
     */
    var pixTimer: Timer? = null
    protected var apiID: Int = 0

    protected lateinit var orderViewModel: OrderViewModel
    protected lateinit var userPrefs: UserPrefs
    protected var loadInitalComplete: MutableLiveData<Boolean> = MutableLiveData()
    protected var objPagamento: JSONObject = JSONObject()
    protected var orderModel: OrderModel = OrderModel()
    protected var extraObjetoPagamento: JSONObject = JSONObject()
    protected var observerGetByApiID: MutableLiveData<OrderModel>? = null
    /**
     * Collects the subscriptions from the generate button and from the status polling, so
     * onDestroy can dispose them together.
     */
    val disposables: CompositeDisposable = CompositeDisposable()
    companion object {
        const val OBJECT_PAYMENT = "OBJECT_PAYMENT"
        const val OBJECT_PAYMENT_KEY_API_ID = "ApiID"
        // Set both when polling sees the status change and when the user leaves through back or Up
        // while the order awaits Pix payment.
        const val RESULT_CODE_PAYMENT_SUCCESSFUL = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_payment_pix)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The extra must hold a JSON string; optInt gives 0 when ApiID is missing or not numeric,
        // and that 0 is then used for every fetch.
        extraObjetoPagamento = JSONObject(intent.getStringExtra(OBJECT_PAYMENT))
        apiID = extraObjetoPagamento.optInt(OBJECT_PAYMENT_KEY_API_ID)

        userPrefs = UserPrefs(applicationContext)

        orderViewModel = ViewModelProviders.of(this, OrderViewModelFactory(this.application))
            .get(OrderViewModel::class.java)

        val viewLoading: View = findViewById<View>(R.id.viewLoading)
        val viewLoadingMask: View = viewLoading.findViewById(R.id.viewLoading_mask)
        viewLoadingMask.alpha = 0.4f

        // A false value reveals the content and buttons; true shows the progress bar with the
        // translucent mask over the screen.
        orderViewModel.loading.observe(this, Observer { loading ->

            if(!loading) {
                findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutButtons).visibility = View.VISIBLE
            }

            viewLoading.findViewById<View>(R.id.viewLoading_progress).visibility = if (loading) View.VISIBLE else View.GONE
            viewLoading.findViewById<View>(R.id.viewLoading_mask).visibility = if (loading) View.VISIBLE else View.GONE
        })

        orderViewModel.alertMessage.observe(this, Observer { message ->
            showMessage(message)
        })

        // The content stays hidden until the first order arrives and loadData makes it visible.
        findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE

        observerGetByApiID = orderViewModel.getByApiID(apiID)
        // The observer removes itself on the first emission, so the header and loadData run once
        // for this LiveData.
        observerGetByApiID?.observe(this, Observer { order ->
            observerGetByApiID?.removeObservers(this)
            orderModel = order

            findViewById<TextView>(R.id.textValorTotal).text = getString(R.string.label_order_price,
                DecimalFormat(resources.getString(R.string.format_price)).format(orderModel.valorTotal))
            findViewById<TextView>(R.id.textValorTotal).backgroundTintList = ColorStateList.valueOf(orderModel.getStatusColor(resources, theme))
            findViewById<TextView>(R.id.textOrderNumber).text = getString(R.string.label_order_item_number, orderModel.numeroPedido.toString())
            loadData()

        })

        // After a response with a qrCode, the order is fetched again so that loadData can switch
        // to the QR layout. Any failure only clears the loading state and shows the standard
        // internet error.
        findViewById<FrameLayout>(R.id.btnGerarPix).setOnClickListener {
            orderViewModel.loading.value = true
            var dispose = orderViewModel.generatePixPayment(orderModel)
            .subscribe({ response ->
                if(response?.qrCode != null) {
                    orderViewModel.getByApiID(apiID)?.observe(this, Observer { order ->
                        orderModel = order
                        loadData()
                    })
                }
                orderViewModel.loading.value = false
            }, { throwable ->
                orderViewModel.loading.value = false
                orderViewModel.alertMessage.value = getString(R.string.error_standard_request_internet)
            })

            // Kept here so onDestroy can dispose the request.
            disposables.add(dispose)
        }
    }

    fun loadData() {
        //Se o pedido estiver aguardando pagamento Pix, o layout de QR Code fica visivel
        val showPixQRCode = orderModel.isAwaitingPixPayment
        findViewById<LinearLayout>(R.id.layoutPixGenerated).visibility = if(showPixQRCode) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layoutPixNotGenerated).visibility = if(showPixQRCode) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.btnGerarPix).visibility = if(showPixQRCode) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.layoutButtons).visibility = if(showPixQRCode) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.btnCopy).visibility = if(showPixQRCode) View.VISIBLE else View.GONE

        findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE

        // Clears the spinner here as well, because loadData can be reached from the
        // generate-button path.
        orderViewModel.loading.value = false

        if (showPixQRCode) {
            //Aplicando o QR code
            applyQrCode()

            //Aplicando o Copia e Cola
            findViewById<TextView>(R.id.text_barcode_number).text = orderModel.pixQRString
            findViewById<Button>(R.id.btnCopy).setOnClickListener { view ->
                copyToClipboard(findViewById<TextView>(R.id.text_barcode_number).text.toString())
            }


            // The deadline is qrGeneratedAt plus one hour, and qrGeneratedAt must not be null for
            // an awaiting order. For example, a code generated 20 minutes ago gives a diff of
            // about 2,400,000 ms, which is 2400 seconds.
            val dtAddHours = DateUtil.dateToCalendar(orderModel.qrGeneratedAt!!)
            dtAddHours.add(Calendar.HOUR, 1)
            val endDate = dtAddHours.time
            val now = DateUtil.dateNow()
            val diff = endDate.time - now.time

            var timeLapsed: Long = TimeUnit.MILLISECONDS.toSeconds(diff)

            var minutes = 59L
            var seconds = 59L

            pixTimer?.cancel()
            // The timer starts with no delay and fires every 1000 ms on a non-daemon thread. Each
            // tick posts to the UI thread, so timeLapsed and the views change only on the main
            // thread.
            pixTimer = fixedRateTimer(name = "timerQrCode", false, 0, 1000) {
                runOnUiThread {
                    // The count drops before it is shown, so the first tick already shows one
                    // second less than remains.
                    timeLapsed -= 1

                    if (timeLapsed >= 0) {
                        // For any timeLapsed of 3599 or less, the % 5400 leaves the value
                        // unchanged. So 2399 gives 39 minutes and 59 seconds, shown as "39:59".
                        minutes = (timeLapsed % 5400) / 60
                        seconds = (timeLapsed % 60)

                        // The progress bar holds the seconds that remain.
                        findViewById<ProgressBar>(R.id.progressBarHorizontal).progress = timeLapsed.toInt()
                        findViewById<TextView>(R.id.textHourMinute).text = String.format("%02d:%02d",  minutes, seconds)

                        //Se os segundos contadores forem divisíveis por 15, deve consultar a API para ver se o status foi alterado (pagar o pedido)
                        if(timeLapsed % 15 == 0L) {
                            // Runs on ticks where the remaining seconds divide by 15, such as 2385
                            // or 2370. Any status other than awaiting payment ends the screen with
                            // the success code. Errors are only logged, so polling goes on at the
                            // next multiple.
                            val dispose = orderViewModel.getOrderDetailsApi(apiID).subscribe({ order ->
                                if (order.statusPedidoId != EnumOrderUtil.OrderStatusId.aceito_aguardando_pagamento.orderStatusId){
                                    setResult(RESULT_CODE_PAYMENT_SUCCESSFUL)
                                    finish()
                                }
                            }, { throwable ->
                                Log.d(this@OrderPaymentPixActivity.toString(), "Error " + throwable.message)
                            })

                            disposables.add(dispose)
                        }
                    } else {
                        // Once the count passes zero, the screen shows 00:00 and no further
                        // polling happens.
                        timeLapsed = 0
                        minutes = 0
                        seconds = 0

                        findViewById<TextView>(R.id.textHourMinute).text = String.format("%02d:%02d",  minutes, seconds)

                        // Here this is the TimerTask, so only the task is cancelled; the Timer
                        // object is cancelled in loadData or onDestroy.
                        this.cancel()
                    }
                }
            }
        }
    }

    private fun applyQrCode() {
        // Strips the PNG data-URI prefix; a string without the prefix passes unchanged. With no
        // image, the previous bitmap stays.
        val base64code = orderModel.pixQRImage?.replace("data:image/png;base64,", "")

        if(base64code != null) {
            val imageBytes = Base64.decode(base64code, Base64.DEFAULT)
            // decodeByteArray returns null for bytes it cannot decode, which leaves the ImageView
            // empty.
            val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            findViewById<ImageView>(R.id.imageQrCode).setImageBitmap(image)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the countdown and releases the view model and pending subscriptions once the
        // activity is gone.
        pixTimer?.cancel()
        orderViewModel.dispose()
        disposables.dispose()
    }

    override fun onBackPressed() {
        // While the order awaits Pix, leaving returns the success code instead of the default back
        // behaviour.
        if(orderModel.isAwaitingPixPayment){
            this.setResult(RESULT_CODE_PAYMENT_SUCCESSFUL)
            this.finish()
        }else{
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar Up arrow goes through the same back logic.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
