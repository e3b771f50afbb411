/*
 * Runs the billet confirmation and order detail screens against the orders in server.state. A real
 * OrderViewModel seeds the local database the way the app does. OrderFlowBase turns LiveData and
 * subscription results into plain values by observing and polling, so seeding finishes before a
 * screen starts. Screens are then checked for the text they show, what they copy to the clipboard
 * and which screen they start next.
 */
package br.com.dorlato.mobypharma.view

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.BuildConfig
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.OrderViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.view.activity.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubState

/** Helpers of the order and payment screen tests. */
abstract class OrderFlowBase : AppTest() {

    /**
     * Each call builds a fresh OrderViewModel from the factory, so only persisted data carries
     * over between calls.
     */
    fun vm(): OrderViewModel = OrderViewModelFactory(app).create(OrderViewModel::class.java)

    @Suppress("UNCHECKED_CAST")
    fun <T> await(data: LiveData<T>): T? {
        // Unit marks "nothing yet" because null is a valid emitted value. Polling stops at the
        // first emission, null or not.
        var v: Any? = Unit
        data.observeForever { v = it }
        waitUntil { v != Unit }
        return v as T?
    }

    /** The order as the detail screen leaves it in the database. */
    fun stored(apiID: Int): OrderModel {
        // Syncing the detail first writes the server's detail into the database, and the read that
        // follows returns that stored row.
        await(vm().syncOrderDetail(apiID))
        return await(vm().getByApiID(apiID))!!
    }

    /** A Pix code made for the stored order through the app. */
    fun pix(apiID: Int): OrderModel {
        val o = stored(apiID)
        var done = false
        // Waits only for the first emission and returns the model as it was read before
        // generation. Tests reopen the detail screen to see the Pix.
        vm().generatePixPayment(o).subscribe { done = true }
        waitUntil { done }
        return o
    }

    /**
     * Returns the controller, not the activity, so callers can either call get() or later destroy
     * the activity.
     */
    fun <T : Activity> start(type: Class<T>, extras: Intent.() -> Unit) =
        Robolectric.buildActivity(type, Intent(app, type).apply(extras)).setup()

    /**
     * Reads the first item of the primary clip; this throws if nothing was copied.
     */
    fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
    fun BaseActivity.alert() = alertDialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}

class OrderScreensTest : OrderFlowBase() {

    private fun billet(orderID: Long) =
        start(OrderBilletSendSuccessfulActivity::class.java) { putExtra(OrderBilletSendSuccessfulActivity.EXTRA_ORDER_ID, orderID) }.get()

    private fun detail(apiID: Int) = start(OrderDetailActivity::class.java) { putExtra(OrderDetailActivity.EXTRA_API_ID, apiID) }

    private fun OrderDetailActivity.loaded() = apply { waitUntil { shown(R.id.scrollView) } }

    @Test
    fun billetSent_showsStoredBarcode_tapCopiesIt() {
        signIn()
        // Payment data is saved for local order 7 before the screen starts. The screen fills in
        // the barcode asynchronously, so the test polls for it.
        await(vm().saveOrderDadosPagamentoDB(OrderDadosPagamentoModel().apply { orderID = 7; barCodeNumber = "34191.09008 00501" }))
        val a = billet(7)
        waitUntil { a.text(R.id.text_barcode_number) == "34191.09008 00501" }
        assertTrue(a.text(R.id.text_hello).contains("Maria Demo"))
        assertTrue(a.text(R.id.text_thanks).contains(BuildConfig.storeName))
        assertFalse(a.shown(R.id.viewLoading_mask))
        a.click(R.id.text_barcode_number)
        assertEquals("34191.09008 00501", clip())
    }

    @Test
    fun billetSent_withoutStoredData_hidesBarcode() {
        signIn()
        // Order 8 has no stored payment data, so the barcode view stays hidden once loading ends.
        val a = billet(8)
        waitUntil { !a.shown(R.id.viewLoading_mask) }
        assertFalse(a.shown(R.id.text_barcode_number))
    }

    @Test
    fun orderDetail_syncsFromServer_showsItemsTotalsBadge_backGives311() {
        signIn()
        // Adds one item to the first server order before syncing. The database then holds four
        // items while the screen's list shows two.
        server.state.orders[0].itens.add(StubState.Item(9, "Xarope", 10.0, 1, 3))
        await(vm().sync())
        prefs.lockers = JSONObject("{}")
        val a = detail(1001).get().loaded()
        assertEquals(a.getString(R.string.hint_radio_delivery_store), a.text(R.id.textDeliveryType))
        assertEquals(4, await(vm().getByApiID(1001))!!.itens!!.size)
        assertEquals(2, a.findViewById<RecyclerView>(R.id.listViewItens).adapter!!.itemCount)
        // The sum of 45.80 minus a discount of 2.00 gives 43.80, shown as both the amount to pay
        // and the order total. There is no additional value, so its row is hidden.
        assertEquals("R$ 45.80", a.text(R.id.labelItemTotalSum))
        assertEquals("R$ 2.00", a.text(R.id.labelItemDiscount))
        assertEquals("R$ 43.80", a.text(R.id.labelItemTotalPay))
        assertEquals("R$ 43.80", a.text(R.id.textValorTotal))
        assertFalse(a.shown(R.id.layoutItemAddValue))
        assertEquals("1", a.text(R.id.badgeCountMessages))
        assertTrue(a.shown(R.id.btnPay))
        assertFalse(a.shown(R.id.btnRepeat) || a.shown(R.id.layoutBillet) || a.shown(R.id.pixSection))
        // Back finishes the screen with result code 311.
        a.onBackPressed()
        assertEquals(311, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun orderDetail_billetBlockFromPaymentData_pixSectionWhileAwaitingPix() {
        signIn()
        val id = stored(1001).id
        await(vm().saveOrderDadosPagamentoDB(OrderDadosPagamentoModel().apply { orderID = id; barCodeNumber = "34191"; boletoUrl = "http://b" }))
        val a = detail(1001).get().loaded()
        // Payment data with a barcode and a URL shows the billet block; tapping the barcode copies
        // it.
        assertTrue(a.shown(R.id.layoutBillet) && a.shown(R.id.btnOpenBillet))
        a.click(R.id.textBilletBarcode)
        assertEquals("34191", clip())

        pix(1002)
        val c = detail(1002)
        val p = c.get().loaded()
        // After a Pix is generated for order 1002, the test polls until the countdown text begins
        // with 59:5.
        waitUntil { p.text(R.id.textPixHourMinute).startsWith("59:5") }
        assertTrue(p.shown(R.id.pixSection))
        p.click(R.id.btnPixView)
        assertEquals(OrderPaymentPixActivity::class.java.name, p.started()!!.component!!.className)
        c.destroy()
    }

    @Test
    fun orderDetail_pay_tenantSettingPicksProvider_pagSeguroNeedsOver5_noSettingErrs() {
        signIn()
        val a = detail(1001).get().loaded()
        // On each Pay click, the server setting MobyPayProvedorPagamento chooses which payment
        // screen opens, and each screen receives the order's apiID.
        for ((provider, screen) in listOf("Braspag" to OrderChoosePaymentTypeBraspagActivity::class.java,
                "PagSeguro" to OrderChoosePaymentTypePagseguroActivity::class.java, "MobyPay" to OrderChoosePaymentTypeMobyPayActivity::class.java)) {
            server.state.settings["MobyPayProvedorPagamento"] = provider
            a.click(R.id.btnPay)
            waitUntil { shadowOf(a).peekNextStartedActivity() != null }
            val i = a.started()!!
            assertEquals(screen.name, i.component!!.className)
            assertEquals(1001, i.getIntExtra(OrderDetailActivity.EXTRA_API_ID, 0))
        }
        // A discount of 40.8 brings the total from 45.80 to 5.00. PagSeguro then refuses with its
        // minimum-value message.
        server.state.orders[0].valorDesconto = 40.8
        a.sync()
        waitUntil { a.text(R.id.textValorTotal) == "R$ 5.00" }
        server.state.settings["MobyPayProvedorPagamento"] = "PagSeguro"
        a.click(R.id.btnPay)
        waitUntil { a.alertDialog != null }
        assertEquals(a.getString(R.string.label_order_payment_pagseguro_minvalue), a.alert())
        // Without the setting, the click ends in the generic internet error and starts nothing.
        server.state.settings.remove("MobyPayProvedorPagamento")
        a.click(R.id.btnPay)
        waitUntil { a.alert() == a.getString(R.string.error_standard_request_internet) }
        assertNull(a.started())
    }

    @Test
    fun orderDetail_repeat_placesOrderAgain() {
        signIn()
        // Order 1003 offers Repeat. Confirming places a new server order with the same title,
        // bringing the server's list to five orders.
        val a = detail(1003).get().loaded()
        assertTrue(a.shown(R.id.btnRepeat))
        a.click(R.id.btnRepeat)
        waitUntil { a.alertDialog != null }
        assertEquals(a.getString(R.string.label_order_repeat_successful), a.alert())
        assertEquals("Pedido de fevereiro", server.state.orders.last().titulo)
        assertEquals(5, server.state.orders.size)
    }
}
