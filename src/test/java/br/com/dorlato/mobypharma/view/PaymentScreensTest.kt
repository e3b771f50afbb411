/*
 * Robolectric tests of an order's payment screens, run against the in-memory StubServer, whose
 * state each test seeds through server.state and later reads back. A test signs in, stores the
 * order locally by its ApiID, starts a screen with that id in its extras and waits until it shows
 * content or an alert. It then checks the rendered rows, the JSON handed on in the started
 * Intent's OBJECT_PAYMENT extra, the activity's result code and the order fields the server
 * recorded. Orders 1001 and 1002 sit at indexes 0 and 1 of server.state.orders, so tests edit
 * those entries before starting a screen.
 */
package br.com.dorlato.mobypharma.view

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.view.activity.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Date

class PaymentScreensTest : OrderFlowBase() {

    private fun choose(type: Class<out OrderChoosePaymentTypeActivity>, apiID: Int): OrderChoosePaymentTypeActivity {
        stored(apiID)
        val a = start(type) { putExtra(OrderChoosePaymentTypeActivity.EXTRA_API_ID, apiID) }.get()
        // Waits for either outcome because some tests expect an alert instead of the payment
        // lists, and waiting for the scroll view alone would never be satisfied there; callers can
        // read rows or the alert right after this returns.
        waitUntil { a.shown(R.id.scrollView) || a.alertDialog != null }
        return a
    }

    /** The rows of a list, laid out. */
    private fun OrderChoosePaymentTypeActivity.rows(id: Int): List<View> {
        val list = findViewById<RecyclerView>(id)
        // A list whose parent section is hidden counts as empty, so an expected emptyList() covers
        // a hidden section as well as one without items.
        if (!(list.parent as View).isShown) return emptyList()
        // An exact 1080 px width with an unbounded height, then a layout at the measured height,
        // gives the RecyclerView room to create a child for each item instead of only those that
        // fit a screen.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun OrderChoosePaymentTypeActivity.labels(id: Int) = rows(id).map { it.findViewById<TextView>(R.id.label).text.toString() }

    /**
     * Clicks a row and requires that it started the given screen; the !! calls fail the test if no
     * activity or extra came out. Returns the OBJECT_PAYMENT JSON the choose screen handed on.
     */
    private fun tap(a: OrderChoosePaymentTypeActivity, list: Int, row: Int, screen: Class<*>): JSONObject {
        a.rows(list)[row].performClick()
        val i = a.started()!!
        assertEquals(screen.name, i.component!!.className)
        return JSONObject(i.getStringExtra("OBJECT_PAYMENT")!!)
    }

    /**
     * Pay-now methods, which the server sends under PagarAgora (cartaocredito, cartaodebito,
     * boleto, Pix).
     */
    private val online = R.id.listViewPagamentoOnline
    /**
     * Pay-on-collection methods, sent under PagarRetirada (dinheiro, maquininha, cheque).
     */
    private val pickup = R.id.listViewPagamentoRetirada

    /**
     * Feeds the pickup screen a hand-written OBJECT_PAYMENT in the same shape that tap() reads
     * from a choose screen.
     */
    private fun pickup(json: String) = start(OrderPaymentPickupActivity::class.java) { putExtra("OBJECT_PAYMENT", json) }.get()

    /**
     * Returns the controller, not the activity, so tests can drive pause, stop, restart and
     * destroy; the JSON carries only ApiID.
     */
    private fun pixScreen(apiID: Int) = start(OrderPaymentPixActivity::class.java) { putExtra("OBJECT_PAYMENT", """{"ApiID":$apiID}""") }

    /** Signed in, order 1002 stored with a Pix code generated [ago] ms before. */
    private fun pixCodeGenerated(ago: Long) {
        signIn()
        val o = pix(1002)
        // Back-dated from the wall clock, so the remaining time a screen computes shrinks with
        // however long the test runs after this line.
        o.qrGeneratedAt = Date(System.currentTimeMillis() - ago)
        // Blocks until the order is saved, so a screen started next reads the new timestamp.
        await(vm().saveOrderDB(o))
    }

    @Test
    fun choosePaymentType_listsPayNowAndPickup_tapOpensPaymentScreen() {
        signIn()
        val a = choose(OrderChoosePaymentTypeBraspagActivity::class.java, 1001)
        assertEquals("Pagar na retirada", a.text(R.id.textPagamentoRetirada))
        // No debit row appears although the server marks cartaodebito active, so this screen
        // leaves debit out of the pay-now list.
        assertEquals(listOf("Cartão de crédito", "Boleto", "Pix"), a.labels(online))
        assertEquals(listOf("Dinheiro", "Máquina de cartão", "Cheque"), a.labels(pickup))
        // Row 0 of the online list is the credit card, and its FormaPagamentoCodigo is the
        // server's map key for it.
        val card = tap(a, online, 0, OrderPaymentOnlineBraspagActivity::class.java)
        assertEquals(1001, card.getInt("ApiID"))
        assertEquals("cartaocredito", card.getString("FormaPagamentoCodigo"))
        assertEquals("dinheiro", tap(a, pickup, 0, OrderPaymentPickupActivity::class.java).getString("FormaPagamentoCodigo"))
        // The Pix row depends on the order's registro: the server marks Pix active only when it is
        // set.
        assertEquals(1001, tap(a, online, 2, OrderPaymentPixActivity::class.java).getInt("ApiID"))
    }

    @Test
    fun choosePaymentType_releaseType1Or2_deliveryLabel_emptyListsCloseScreen() {
        signIn()
        // Edits to this server record change what the next choose() receives, since each choose()
        // starts a new screen that loads the order's methods.
        val order = server.state.orders[1]
        var a = choose(OrderChoosePaymentTypeBraspagActivity::class.java, 1002)
        assertEquals("Pagar na entrega", a.text(R.id.textPagamentoRetirada))
        assertEquals(3, a.labels(online).size)
        assertEquals(emptyList<String>(), a.labels(pickup))
        order.tipoLiberacao = 2
        a = choose(OrderChoosePaymentTypeBraspagActivity::class.java, 1002)
        assertEquals(emptyList<String>(), a.labels(online))
        // Release type 2 offers only collection methods; cheque is absent, matching the server's
        // Entrega section, whose cheque entry has Ativo false.
        assertEquals(listOf("Dinheiro", "Máquina de cartão"), a.labels(pickup))
        order.tipoLiberacao = 0
        a = choose(OrderChoosePaymentTypeBraspagActivity::class.java, 1002)
        // Release type 0 gives the generic internet error instead of any list.
        assertEquals(a.getString(R.string.error_standard_request_internet), a.alert())
        a.alertDialog!!.dismiss()
        // Runs the work posted by the dismissal before isFinishing is read; dismissing the alert
        // is what closes the screen.
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun choosePaymentType_orderRefusedByServer_errorDialog() {
        signIn()
        stored(1001)
        // Stored locally first, then dropped from the server, so loading it gets the server's 404
        // "Pedido não encontrado."; the screen still shows the generic internet error, not that
        // message.
        server.state.orders.removeAt(0)
        val a = start(OrderChoosePaymentTypeBraspagActivity::class.java) { putExtra(OrderChoosePaymentTypeActivity.EXTRA_API_ID, 1001) }.get()
        waitUntil { a.alertDialog != null }
        assertEquals(a.getString(R.string.error_standard_request_internet), a.alert())
    }

    @Test
    fun choosePaymentType_pagSeguroAndMobyPayFilters() {
        signIn()
        // Release type 3, no registro (so the server marks Pix inactive) and a discount, all set
        // before the PagSeguro screen loads.
        server.state.orders[1].apply { tipoLiberacao = 3; registro = null; valorDesconto = 26.0 }
        val p = choose(OrderChoosePaymentTypePagseguroActivity::class.java, 1002)
        assertEquals(listOf("Cartão de crédito"), p.labels(online))
        assertEquals(listOf("Dinheiro", "Máquina de cartão", "Cheque"), p.labels(pickup))
        p.rows(online)[0].performClick()
        // The card screen receives a session id the server issued in pagseguro/sessao, so the
        // session is fetched before that screen opens.
        assertTrue(server.state.pagSeguroSessions.containsKey(p.started()!!.getStringExtra("EXTRA_SESSION_ID")))

        val m = choose(OrderChoosePaymentTypeMobyPayActivity::class.java, 1001)
        // The server's mobypay route answers with only cartoes and pix, hence two pay-now rows.
        assertEquals(listOf("Cartão de crédito", "Pix"), m.labels(online))
        // The MobyPay screen hides the collection section entirely.
        assertFalse(m.shown(R.id.layoutPagamentoRetirada))
        val card = tap(m, online, 0, OrderPaymentOnlineMobypayActivity::class.java)
        assertEquals("cartaocredito", card.getString("FormaPagamentoCodigo"))
        // The card JSON passes on the server's cartoes entry, with brands and MaximoParcelas
        // (order total / 10, kept within 1 to 6).
        assertTrue(card.getJSONObject("FormaPagamento").has("cartoes"))
    }

    @Test
    fun pickup_cash_sendsTotalOfItems_result200() {
        signIn()
        stored(1001)
        // FormaPagamento has no Bandeiras, so no brand is asked for and the payment is sent at
        // once.
        val a = pickup("""{"ApiID":1001,"FormaPagamentoCodigo":"dinheiro","FormaPagamento":{"Ativo":true}}""")
        waitUntil { a.isFinishing }
        assertEquals(200, shadowOf(a).resultCode)
        // The server records 1 for dinheiro, 3 for cheque and 2 for maquininha, as these tests
        // assert; valorPagamento, checked next, is set by api/pagamentos/forma only from
        // FormaDePagamento.TrocoPara.
        assertEquals(1, server.state.orders[0].formaPagamentoID)
        // The items the store keeps (the cancelled one is not charged), not the 43.80 order total.
        assertEquals(45.8, server.state.orders[0].valorPagamento!!, 0.001)
        // After sending, the screen opens TransactionInfoActivity as well as returning 200.
        assertEquals(TransactionInfoActivity::class.java.name, a.started()!!.component!!.className)
    }

    @Test
    fun pickup_chequeAndCardMachineBrand_otherCodeGoesToAddress() {
        signIn()
        stored(1001)
        val cheque = pickup("""{"ApiID":1001,"FormaPagamentoCodigo":"cheque","FormaPagamento":{}}""")
        waitUntil { cheque.isFinishing }
        assertEquals(3, server.state.orders[0].formaPagamentoID)

        val card = pickup("""{"ApiID":1001,"FormaPagamentoCodigo":"maquininha","FormaPagamento":{"Bandeiras":[{"Bandeira":"Visa"},{"Bandeira":"Elo"}]}}""")
        // The fragment can be found before its view exists, and the click needs the list inside
        // that view, so the wait is on the view.
        waitUntil { card.supportFragmentManager.findFragmentByTag(ChooseCardBottomSheetDialogFragment.TAG)?.view != null }
        // Position 1 of the Bandeiras given above is Elo.
        card.supportFragmentManager.findFragmentByTag(ChooseCardBottomSheetDialogFragment.TAG)!!.requireView()
            .findViewById<ListView>(R.id.listBandeiras).performItemClick(null, 1, 1)
        waitUntil { card.isFinishing }
        assertEquals(200, shadowOf(card).resultCode)
        // 2 overwrites the 3 that the cheque payment left on the same server order, so this proves
        // the card-machine payment was sent.
        assertEquals(2, server.state.orders[0].formaPagamentoID)
        // The next screen gets the payment JSON with the chosen brand under
        // FormaDePagamento.Bandeira.
        val sent = JSONObject(card.started()!!.getStringExtra("OBJECT_PAYMENT")!!)
        assertEquals("Elo", sent.getJSONObject("FormaDePagamento").getString("Bandeira"))

        // boleto is not a collection method, so the pickup screen asks for an address instead of
        // paying and stays open.
        val other = pickup("""{"ApiID":1001,"FormaPagamentoCodigo":"boleto","FormaPagamento":{}}""")
        // Nothing finishes in this case, so the wait is for the started activity.
        waitUntil { shadowOf(other).peekNextStartedActivity() != null }
        assertEquals(GetAddressActivity::class.java.name, other.started()!!.component!!.className)
        assertFalse(other.isFinishing)
    }

    @Test
    fun pix_generate_showsQrAndCopyPasteCode_backWhileAwaitingGives200() {
        signIn()
        stored(1002)
        val c = pixScreen(1002)
        val a = c.get()
        waitUntil { a.shown(R.id.scrollView) }
        // With no code generated yet, the generate button is offered.
        assertTrue(a.shown(R.id.btnGerarPix))
        // The click reaches the server's pagamentos/pix route, which stores the code text in
        // pixInfo under QrCodeTexto, read back below.
        a.click(R.id.btnGerarPix)
        waitUntil { a.shown(R.id.layoutPixGenerated) && a.text(R.id.textHourMinute).isNotEmpty() }
        val code = JSONObject(server.state.orders[1].pixInfo!!).getString("QrCodeTexto")
        assertEquals(code, a.text(R.id.text_barcode_number))
        assertEquals(222, (a.findViewById<ImageView>(R.id.imageQrCode).drawable as BitmapDrawable).bitmap.width)
        a.click(R.id.btnCopy)
        assertEquals(code, clip())
        // Back while a code awaits payment returns 200; the last test shows that a screen without
        // a code does not.
        a.onBackPressed()
        assertEquals(200, shadowOf(a).resultCode)
        c.destroy()
    }

    @Test
    fun pix_pollAfterStopAndStart_paidOrderGives200() {
        // About 2374 s left: the first 15-second poll (at 2370) comes some ticks after the stop and start.
        pixCodeGenerated(1_225_500)
        // 4 is the status the server's pay() sets for a paid order; only status changes here, pago
        // is not touched.
        server.state.orders[1].status = 4
        // Stopping and restarting before the first poll checks that polling still runs once the
        // screen comes back.
        val c = pixScreen(1002).pause().stop().restart().resume()
        val a = c.get()
        waitUntil { a.isFinishing }
        assertEquals(200, shadowOf(a).resultCode)
        c.destroy()
    }

    @Test
    fun pix_countdownOfTheHour_backWithoutCodeIsNot200() {
        // 1230 s ago leaves 3600 − 1230 = 2370 s of the hour at save time; the time spent before
        // the progress bar is read puts the value in 2360 to 2369.
        pixCodeGenerated(1_230_000)
        val c = pixScreen(1002)
        val a = c.get()
        waitUntil { a.text(R.id.textHourMinute).isNotEmpty() }
        val left = a.findViewById<ProgressBar>(R.id.progressBarHorizontal).progress
        assertTrue("$left", left in 2360..2369)
        // Minutes and seconds of the same count, e.g. 2365 gives "39:25".
        assertEquals("%02d:%02d".format(left / 60, left % 60), a.text(R.id.textHourMinute))
        c.destroy()
        stored(1001)
        // Order 1001 has no Pix code, so only the content appears.
        val none = pixScreen(1001).get()
        waitUntil { none.shown(R.id.scrollView) }
        none.onBackPressed()
        assertTrue(none.isFinishing)
        // 0 is RESULT_CANCELED, the result an activity reports when none was set.
        assertEquals(0, shadowOf(none).resultCode)
    }
}
