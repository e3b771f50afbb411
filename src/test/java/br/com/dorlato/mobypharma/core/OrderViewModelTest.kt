/*
 * Tests OrderViewModel against StubServer: order sync and listing, detail and message sync,
 * payment-method lookups, payments, pix codes, card tokens and the card-form validation order. It
 * also defines await, bg and req, which the other test classes in this package use. Card
 * validation goes through card, which overrides single fields of an otherwise valid card JSON.
 */
package br.com.dorlato.mobypharma.core

import androidx.lifecycle.LiveData
import br.com.dorlato.app.data.mapper.OrderMap
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.core.factory.OrderViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.OrderViewModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import com.sun.net.httpserver.HttpServer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import java.net.InetSocketAddress

/**
 * A sentinel that tells "no value yet" apart from a LiveData that really delivers null.
 */
private object None

@Suppress("UNCHECKED_CAST")
fun <T> AppTest.await(data: LiveData<T>): T? {
    var v: Any? = None
    // observeForever needs no lifecycle owner. It delivers on the main thread, which waitUntil
    // drives, and it hands over a value already held at once.
    data.observeForever { v = it }
    waitUntil { v !== None }
    return v as T?
}

/**
 * Runs f on an RxJava io thread and blocks until it returns, which keeps Room DAO calls off the
 * main thread. T must be non-null because a Single can't carry null.
 */
fun <T : Any> bg(f: () -> T): T = Single.fromCallable(f).subscribeOn(Schedulers.io()).blockingGet()

/**
 * Builds the required-field text for a field label, in the form the validators return it.
 */
fun req(field: String) = "O campo $field é obrigatório"

private const val LENGTH = "O número do cartão não tem a quantidade de dígitos esperada"
private const val CVV = "O código de segurança é menor que o esperado"

class OrderViewModelTest : AppTest() {

    private val vm by lazy { OrderViewModelFactory(app).create(OrderViewModel::class.java) }

    private fun b(vararg set: Pair<String, Any>) = card("OrderPaymentOnlineBraspagActivity", null, *set)

    private fun p(aux: String?, vararg set: Pair<String, Any>) = card("OrderPaymentOnlinePagseguroActivity", aux, *set)

    /**
     * Starts from a card that passes every check, applies the overrides and validates the card for
     * the given class name. aux, when given, is wrapped as {"bin": aux}. An empty string means the
     * card is valid.
     */
    private fun card(cls: String, aux: String?, vararg set: Pair<String, Any>): String {
        val o = JSONObject("""{"NumeroCartao":"4111111111111111","CodigoSeguranca":"123",
            "NomeNoCartao":"Maria Demo","NumeroParcelas":"1","DataExpiracao":"12/2030","CPFTitularCartao":"529.982.247-25",
            "DataNascimentoTitularCartao":"20/05/1990","TelefoneTitularCartao":"(11) 98765-4321","EnderecoCobrancaId":1}""")
        set.forEach { o.put(it.first, it.second) }
        return vm.validatePaymentCreditCard(o, cls, aux?.let { JSONObject("""{"bin":$it}""") })
    }

    @Test
    fun syncUploadsPendingThenRefreshesAndListsPayableFirst() {
        signIn()
        await(vm.saveOrderDB(OrderModel().apply { tituloPedido = "Novo"; flagSync = false }))
        assertEquals(true, await(vm.sync()))
        // The stub is expected to give the uploaded order the id 1005.
        assertEquals(1005, server.state.orders.single { it.titulo == "Novo" }.id)
        val list = await(vm.getList())!!.map { it as OrderModel }
        // The list is not sorted by apiid; the view model is expected to return exactly this
        // sequence.
        assertEquals(listOf(1001, 1002, 1005, 1004, 1003), list.map { it.apiid })
        assertTrue(list.all { it.flagSync })
    }

    @Test
    fun detailSyncKeepsListFieldsAndStoresItems() {
        signIn()
        await(vm.sync())
        assertEquals(true, await(vm.syncOrderDetail(1001)))
        val o = await(vm.getByApiID(1001))!!
        // These three values are expected on the stored order after the detail sync.
        assertEquals(listOf<Any?>(1, 1, "Retiro no balcão após as 18h."), listOf(o.novasMensagensCount, o.filialId, o.observacoesAdicionais))
        assertEquals(listOf(1, 2, 3), await(vm.getItens(o.id))!!.map { it.id })
        // The detail sync adds no row, so the list still holds the four synced orders.
        assertEquals(4, await(vm.getList())!!.size)
        assertEquals(false, await(vm.syncOrderDetail(9999)))
    }

    @Test
    fun messagesAreSyncedListedAndSent() {
        signIn()
        await(vm.sync())
        assertEquals(true, await(vm.syncOrderMessage(1001)))
        val id = await(vm.getByApiID(1001))!!.id
        assertEquals(1, await(vm.getMessages(id))!!.single().canalId)
        assertEquals(true, await(vm.saveMessageApi(1001, "Oi")))
        assertEquals("Oi", server.state.orders[0].mensagens.last().mensagem)
        assertEquals(false, await(vm.saveMessageApi(1001, " ")))
        assertEquals("Digite uma mensagem.", vm.alertMessage.value)
        assertEquals(false, await(vm.syncOrderMessage(9999)))
    }

    @Test
    fun paymentMethodsCardBrandAndInstallments() {
        signIn()
        server.state.pagSeguroSessions["s"] = 6
        assertTrue(await(vm.getFormaPagamento(1001))!!.has("FormasDePagamento"))
        assertTrue(await(vm.getFormaPagamentoMobypay(1001))!!.getJSONObject("FormaDePagamento").has("cartoes"))
        assertNull(await(vm.getFormaPagamentoMobypay(9999)))
        assertTrue(await(vm.getFormaPagamentoPagseguro("s", false, 50.0))!!.getJSONObject("paymentMethods").has("CREDIT_CARD"))
        val bin = await(vm.getBandeiraCartaoPagseguro("s", "4111111111111111"))!!.getJSONObject("bin")
        assertEquals("visa", bin.getJSONObject("brand").getString("name"))
        assertNull(await(vm.getBandeiraCartaoPagseguro("s", "9999")))
        val parcelas = await(vm.getParcelamentoPagseguro("s", false, 50.0, "4111111111111111", "visa"))!!
        assertEquals(5, parcelas.getJSONObject("installments").getJSONArray("visa").length())
    }

    @Test
    fun paymentMethodsAnsweredWithoutJsonGiveNull() {
        server.stop()
        // A plain JDK HttpServer on the stub's port answers every path with status 200 and an HTML
        // body, so each call gets a reply that isn't JSON.
        val html = HttpServer.create(InetSocketAddress(server.port), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html>Em manutenção</html>".toByteArray()) } }
            start()
        }
        try {
            assertNull(await(vm.getFormaPagamento(1001)))
            assertNull(await(vm.getFormaPagamentoPagseguro("s", false, 50.0)))
            assertNull(await(vm.getFormaPagamentoMobypay(1001)))
        } finally {
            // The server is stopped in finally, so the port is freed even when an assertion fails.
            html.stop(0)
        }
    }

    @Test
    fun billetDataIsStoredAndCardPaymentsAreSent() {
        signIn()
        val forma = await(vm.setFormaPagamento(JSONObject("""{"PedidoID":1001,"FormaDePagamento":{"Forma":"Boleto"}}""")))!!
        // The billet data is mapped for local id 7, so reading 7 returns it and reading 8 returns
        // null.
        assertTrue(await(vm.saveOrderDadosPagamentoDB(OrderMap.ResponseFormaPagamentoToOrderDadosPagamento(forma, 7)))!!)
        assertEquals(server.state.orders[0].boleto, await(vm.getDadosPagamentoDB(7))!!.barCodeNumber)
        assertNull(await(vm.getDadosPagamentoDB(8)))
        val card = """{"PedidoID":1002,"NumeroCartao":"4111111111111111"}"""
        assertTrue(await(vm.efetuarPagamento(JSONObject(card)))!!.success)
        assertTrue(await(vm.efetuarPagamentoMobypay(JSONObject(card.replace("1002", "1001"))))!!.sucesso)
        // Changing the card's trailing 11 to 12 gives a number that efetuarPagamentoMobypay
        // answers with null.
        assertNull(await(vm.efetuarPagamentoMobypay(JSONObject(card.replace("11\"", "12\"")))))
    }

    @Test
    fun pixCodeIsStoredOnTheOrder() {
        signIn()
        await(vm.syncOrderDetail(1001))
        var res: Response.PixRequestResponse? = null
        // generatePixPayment returns an Rx source rather than LiveData, so the test subscribes to
        // it and waits directly.
        vm.generatePixPayment(await(vm.getByApiID(1001))!!).subscribe { res = it }
        waitUntil { res != null }
        val o = await(vm.getByApiID(1001))!!
        assertEquals(listOf(res!!.linhaDigitavel, res!!.qrCode), listOf(o.pixQRString, o.pixQRImage))
        assertNotNull(o.qrGeneratedAt)
        await(vm.syncOrderDetail(1001))
        // A later detail sync is expected to leave the order awaiting the pix payment.
        assertTrue(await(vm.getByApiID(1001))!!.isAwaitingPixPayment)
    }

    @Test
    fun cardTokenFromXmlAndFingerprint() {
        server.state.pagSeguroSessions["s"] = 6
        val json = await(vm.createCardTokenPagseguro("s", 50.0, "4111111111111111", "visa", "12", "2030"))!!
        // The stub maps the returned token to the card's last four digits.
        assertEquals("1111", server.state.cardTokens[json.getJSONObject("card").getString("token")])
        // A number that differs only in its last digit gives no token.
        assertNull(await(vm.createCardTokenPagseguro("s", 50.0, "4111111111111112", "visa", "12", "2030")))
        // The value braspagFingerprintRegister returns is the only fingerprint the stub has
        // recorded.
        assertEquals(listOf(await(vm.braspagFingerprintRegister())), server.state.fingerprints)
    }

    @Test
    fun cardValidationReportsTheFirstFailure() {
        // The rules selected by OrderPaymentOnlineBraspagActivity accept a number with a wrong
        // last digit and an empty CPF; neither is checked there.
        assertEquals("", b("NumeroCartao" to "4111111111111112", "CPFTitularCartao" to ""))
        // The text "null" counts as a missing number. Each case also breaks a later field, so the
        // message shows which check comes first: number before name, name before security code,
        // installments before address.
        assertEquals(req("Número do cartão"), b("NumeroCartao" to "null", "NomeNoCartao" to ""))
        assertEquals(LENGTH, b("NumeroCartao" to "4222222222222"))
        assertEquals("Informe o nome completo como impresso no cartão", b("NomeNoCartao" to "Maria ", "CodigoSeguranca" to ""))
        assertEquals(req("Código de segurança"), b("CodigoSeguranca" to ""))
        assertEquals(CVV, b("CodigoSeguranca" to "12"))
        // "Selecione" in the month position counts as no month. An empty date reports the month
        // first.
        assertEquals(req("Mês de validade"), b("DataExpiracao" to "Selecione/2030"))
        assertEquals(req("Ano de validade"), b("DataExpiracao" to "12/"))
        assertEquals(req("Mês de validade"), b("DataExpiracao" to ""))
        assertEquals("Selecione o número de parcelas", b("NumeroParcelas" to "0", "EnderecoCobrancaId" to 0))
        assertEquals(req("Endereço de cobrança"), b("EnderecoCobrancaId" to 0))
        assertEquals(req("Endereço de cobrança"), vm.validatePaymentBoleto(JSONObject()))
        assertEquals("", vm.validatePaymentBoleto(JSONObject("""{"EnderecoCobrancaId":2}""")))
    }

    @Test
    fun pagseguroCardRulesFollowTheBin() {
        val amex = """{"brand":{"name":"amex"},"cvvSize":4}"""
        // With a bin, the length follows the brand: a 13-digit number passes for VISA, which is
        // written in capitals here.
        assertEquals("", p("""{"brand":{"name":"VISA"}}""", "NumeroCartao" to "4222222222222"))
        assertEquals("", p(amex, "NumeroCartao" to "378282246310005", "CodigoSeguranca" to "1234"))
        // Amex with the default 16-digit number fails the length check. 15 digits with a 4-digit
        // code pass.
        assertEquals(LENGTH, p(amex))
        assertEquals("", p("""{"brand":{"name":"diners"},"cvvSize":0}""", "NumeroCartao" to "30569309025904", "CodigoSeguranca" to "1"))
        // cvvSize 4 makes the default 3-digit code fail. A cvvSize of 0, as above, accepts a
        // 1-digit code.
        assertEquals(CVV, p(amex, "NumeroCartao" to "378282246310005"))
        // Without a bin, the number itself is checked and reported before the empty name. CPF is
        // then reported before the phone.
        assertEquals("Número do cartão inválido", p(null, "NumeroCartao" to "4111111111111112", "NomeNoCartao" to ""))
        assertEquals(req("CPF"), p(null, "CPFTitularCartao" to "", "TelefoneTitularCartao" to ""))
        // A CPF that differs in its last digit fails as invalid.
        assertEquals("O campo CPF é inválido", p(null, "CPFTitularCartao" to "529.982.247-24"))
        assertEquals(req("Telefone"), p(null, "TelefoneTitularCartao" to ""))
        assertEquals("Número de telefone inválido", p(null, "TelefoneTitularCartao" to "(11) 9876-543"))
        assertEquals(req("Data de nascimento"), p(null, "DataNascimentoTitularCartao" to ""))
    }
}
