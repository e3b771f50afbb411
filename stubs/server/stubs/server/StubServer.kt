// Replacement of the remote servers for local runs and tests: the app's own API (under api/), the
// loyalty service (fidelimax/), the PagSeguro card services (pagseguro/) and the Braspag
// anti-fraud service (braspag/), on one JDK HttpServer. State lives in memory (StubState.kt); every
// answer is computed from the request and that state. Seeded: one demo user (DEMO_EMAIL /
// DEMO_PASSWORD, Facebook token DEMO_FACEBOOK_TOKEN) with four orders.
// Run: main(args) with the port or URL as argument, else the system property server.url, else
// http://localhost:8089/. Tests: `val server = StubServer().start()` ... `server.stop()`.
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID

/**
 * Serves each request through one synchronized handle, which trims the path, reads the body, picks
 * the first route whose method matches and whose regex matches the whole path (each "{}" captures
 * one segment into Req.args), and runs that route's handler. A handler returns a Reply or calls
 * refuse, whose Refusal is caught and sent as its JSON failure; any other exception answers 500,
 * and an unmatched path answers 404. Routes are registered in init, so start only binds the port;
 * with port 0 the system picks one, which port and baseUrl read back. Order lookups go through
 * user and session, so a bad token answers 401 before a missing order answers 404.
 */
class StubServer(private val requestedPort: Int = portFrom(null)) {

    class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

    /** Thrown by a handler to answer at once (refusals). */
    class Refusal(val reply: Reply) : Exception()

    class Req(val args: List<String>, val query: Map<String, String>, val body: String, val exchange: HttpExchange) {
        val json: JsonObject by lazy { if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java) }
        val form: Map<String, String> get() = parseQuery(body)
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    /** The whole in-memory state; tests may read and change it. */
    val state = StubState()

    private var http: HttpServer? = null
    val port: Int get() = http?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://localhost:$port/"

    fun start(): StubServer {
        http = HttpServer.create(InetSocketAddress(requestedPort), 0).apply { createContext("/") { handle(it) }; start() }
        return this
    }

    fun stop() = http?.stop(0).also { http = null }

    private val routes = ArrayList<Triple<String, Regex, (Req) -> Reply>>()
    private fun route(method: String, path: String, handler: (Req) -> Reply) =
        routes.add(Triple(method, Regex(path.replace("{}", "([^/]+)")), handler))

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.trim('/')
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val found = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                regex.matchEntire(path)?.takeIf { method == exchange.requestMethod }?.let { handler to it.groupValues.drop(1) }
            }
            if (found == null) fail(404, "Rota não encontrada: ${exchange.requestMethod} /$path")
            else found.first(Req(found.second, parseQuery(exchange.requestURI.rawQuery), body, exchange))
        } catch (r: Refusal) { r.reply } catch (e: Exception) { fail(500, e.toString()) }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun ok(value: Any?) = Reply(200, gson.toJson(value))
    private fun fail(status: Int, message: String) =
        Reply(status, gson.toJson(mapOf("success" to false, "message" to message, "errors" to listOf(message))))
    private fun refuse(status: Int, message: String): Nothing = throw Refusal(fail(status, message))
    private fun simple(message: String) = ok(mapOf("success" to true, "message" to message))

    /** The user of the Bearer token; HTTP 401 without a valid session. */
    private fun session(req: Req): StubState.Session =
        state.sessions[req.header("Authorization")?.removePrefix("Bearer ")?.trim()]
            ?: refuse(401, "Sessão expirada. Entre novamente.")

    private fun user(req: Req): StubState.User =
        state.users.firstOrNull { it.id == session(req).userId } ?: refuse(401, "Sessão expirada. Entre novamente.")

    private fun Req.order() = order(this, args[0].toIntOrNull())
    private fun order(req: Req, apiID: Int?): StubState.Order =
        user(req).let { u -> state.orders.firstOrNull { it.id == apiID && it.userId == u.id } } ?: refuse(404, "Pedido não encontrado.")

    init {
        // ---------- the app's API ----------
        route("POST", "api/conta/login") { req ->
            val email = req.json.str("email")
            val user = state.users.firstOrNull { it.email.equals(email, ignoreCase = true) }
            if (user == null || user.password != req.json.str("password")) refuse(400, "E-mail ou senha inválidos.")
            login(user, facebook = false)
        }
        route("POST", "api/conta/login-facebook") { req ->
            val token = req.json.str("token")
            val email = req.json.str("email")
            val user = state.users.firstOrNull { token != null && it.facebookToken == token }
            when {
                user != null -> login(user, facebook = true)
                email != null && state.users.any { it.email.equals(email, ignoreCase = true) } ->
                    ok(mapOf("success" to false, "errorCode" to 171, "message" to "Este e-mail já tem cadastro. Entre com e-mail e senha."))
                else -> ok(mapOf("success" to false, "errorCode" to 158, "message" to "Conta do Facebook não vinculada a um cadastro."))
            }
        }
        route("GET", "api/conta") { req ->
            val u = user(req)
            ok(mapOf("success" to true, "userId" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone,
                "cpf" to u.cpf, "birthday" to u.birthday, "gender" to u.gender))
        }
        route("PUT", "api/conta") { req ->
            val u = user(req)
            val b = req.json
            val email = b.str("email")
            if (email != null && state.users.any { it !== u && it.email.equals(email, ignoreCase = true) }) refuse(400, "Este e-mail já está em uso.")
            u.name = b.str("name"); u.email = email; u.phone = b.str("phone"); u.cpf = b.str("cpf")
            u.gender = b.int("gender"); u.birthday = b.str("birthday")
            b.str("picture")?.let { u.picture = it }
            simple("Dados atualizados.")
        }
        route("POST", "api/conta/remover") { req ->
            val s = session(req)
            val u = user(req)
            if (s.facebook) u.facebookToken = null
            else if (u.password != req.json.str("password")) refuse(400, "Senha incorreta.")
            else { state.users.remove(u); state.orders.removeAll { it.userId == u.id } }
            state.sessions.values.removeAll { it.userId == u.id }
            simple(if (s.facebook) "Conta desvinculada." else "Conta removida.")
        }
        route("GET", "api/zonas/atual") { req ->
            val asked = req.query["zonaId"]?.toIntOrNull()
            val u = req.header("Authorization")?.let { state.sessions[it.removePrefix("Bearer ").trim()] }
                ?.let { s -> state.users.firstOrNull { it.id == s.userId } }
            val zoneId = asked ?: u?.zoneId ?: state.zones.keys.first()
            if (!state.zones.containsKey(zoneId)) ok(mapOf("success" to false, "message" to "Zona não encontrada."))
            else ok(mapOf("success" to true, "zoneId" to zoneId)).also { u?.zoneId = zoneId }
        }
        route("GET", "api/configuracoes") {
            ok(mapOf("success" to true, "privacyTermHTML" to state.settings["PrivacyTerm"], "privacyTermLgpdHTML" to state.settings["LgpdTerm"]))
        }
        route("GET", "api/configuracoes/{}") { req ->
            val value = state.settings[req.args[0]]
            if (value == null) ok(mapOf("success" to false, "errors" to listOf("Configuração não encontrada: ${req.args[0]}")))
            else ok(mapOf("success" to true, "value" to value))
        }
        route("GET", "api/unidades") { ok(state.units) }

        // orders
        route("GET", "api/pedidos") { req ->
            val u = user(req)
            ok(state.orders.filter { it.userId == u.id }.sortedByDescending { it.dataCriacao }.map { summary(it) })
        }
        route("POST", "api/pedidos") { req ->
            val u = user(req)
            val b = req.json
            val o = state.newOrder(u.id, b.str("tituloPedido")).apply {
                uuid = b.str("pedidoId"); observacoes = b.str("observacoesAdicionais"); filialId = b.int("filialId")
                tipoRetirada = if (b.int("enderecoId") != null) 2 else 1
            }
            b.getAsJsonArray("anexos")?.forEach { o.anexos.add(it.asString) }
            ok(mapOf("success" to true, "message" to "Pedido enviado.", "pedidoId" to o.id))
        }
        route("POST", "api/pedidos/anexos") { req ->
            val u = user(req)
            val b = req.json
            val o = state.orders.firstOrNull { it.userId == u.id && it.uuid != null && it.uuid == b.str("pedidoId") }
                ?: refuse(404, "Pedido não encontrado.")
            o.anexos.add(b.str("filename") ?: "")
            simple("Anexo recebido.")
        }
        route("GET", "api/pedidos/{}") { req -> ok(detail(req.order())) }
        route("POST", "api/pedidos/{}/repetir") { req ->
            val o = req.order()
            if (o.status !in listOf(6, 7, 8)) refuse(400, "Este pedido ainda não pode ser repetido.")
            val copy = state.newOrder(o.userId, o.titulo)
            copy.observacoes = o.observacoes; copy.filialId = o.filialId; copy.tipoRetirada = o.tipoRetirada
            copy.endereco = o.endereco
            o.itens.forEach { copy.itens.add(StubState.Item(state.nextItemId++, it.descricao, it.precoUnitario, it.quantidade, 1)) }
            ok(mapOf("success" to true, "message" to "Pedido ${copy.numero} criado.", "pedidoId" to copy.id))
        }
        route("GET", "api/pedidos/{}/mensagens") { req ->
            val o = req.order()
            val answer = o.mensagens.map { mapOf("id" to it.id, "canalId" to it.canalId, "dataCriacao" to it.dataCriacao,
                "mensagem" to it.mensagem, "statusMensagemId" to it.status) }
            o.mensagens.forEach { it.status = 2 }
            ok(answer)
        }
        route("POST", "api/pedidos/{}/mensagens") { req ->
            val o = req.order()
            val text = req.json.str("mensagem")?.trim()
            if (text.isNullOrEmpty()) refuse(400, "Digite uma mensagem.")
            o.mensagens.add(StubState.Message(state.nextMessageId++, 2, StubState.now(), text, 2))
            simple("Mensagem enviada.")
        }
        route("GET", "api/pedidos/{}/formas-pagamento") { req ->
            val o = req.order()
            val agora = linkedMapOf<String, Any>(
                "cartaocredito" to mapOf("Ativo" to true, "Bandeiras" to state.bandeiras()),
                "cartaodebito" to mapOf("Ativo" to true, "Bandeiras" to state.bandeiras()),
                "boleto" to mapOf("Ativo" to true),
                "Pix" to mapOf("Ativo" to (o.registro != null)))
            fun retirada(cheque: Boolean) = linkedMapOf<String, Any>(
                "dinheiro" to mapOf("Ativo" to true),
                "maquininha" to mapOf("Ativo" to true, "Bandeiras" to state.bandeiras()),
                "cheque" to mapOf("Ativo" to cheque))
            val formas = mapOf("Retirada" to mapOf("PagarAgora" to agora, "PagarRetirada" to retirada(true)),
                "Entrega" to mapOf("PagarAgora" to agora, "PagarRetirada" to retirada(false)))
            ok(mapOf("FormasDePagamento" to formas))
        }
        route("GET", "api/pedidos/{}/formas-pagamento/mobypay") { req ->
            val o = req.order()
            ok(mapOf("FormaDePagamento" to linkedMapOf(
                "cartoes" to mapOf("Ativo" to true, "Bandeiras" to state.bandeiras(), "MaximoParcelas" to maxParcelas(o.valorTotal)),
                "pix" to mapOf("Ativo" to (o.registro != null)))))
        }
        route("GET", "api/pedidos/{}/pagseguro/sessao") { req ->
            val o = req.order()
            val id = UUID.randomUUID().toString().replace("-", "")
            state.pagSeguroSessions[id] = maxParcelas(o.valorTotal)
            ok(mapOf("sessionID" to id, "numeroParcelas" to state.pagSeguroSessions[id], "production" to false,
                "urlService" to "${baseUrl}pagseguro/", "urlJavaScript" to "${baseUrl}pagseguro/"))
        }

        // payments
        route("POST", "api/pagamentos/forma") { req ->
            val b = req.json
            val o = order(req, b.int("PedidoID"))
            val forma = b.getAsJsonObject("FormaDePagamento")?.str("Forma")?.lowercase(Locale.ROOT)
                ?: refuse(400, "Informe a forma de pagamento.")
            o.formaPagamentoID = StubState.formaId(forma)
            var boleto = mapOf<String, Any>()
            if (forma == "boleto") {
                o.status = 3; o.boleto = "34191.09008 ${"%05d".format(o.numero)}.${"%06d".format(Math.round(o.valorTotal * 100) % 1000000)} 71234.560002 1 ${"%014d".format(Math.round(o.valorTotal * 100))}"
                boleto = mapOf("barCodeNumber" to o.boleto!!, "boletoUrl" to "${baseUrl}api/boletos/${o.id}")
            } else b.getAsJsonObject("FormaDePagamento")?.dbl("TrocoPara")?.let { o.valorPagamento = it }
            ok(mapOf("success" to true, "message" to "Forma de pagamento registrada.", "boletoResult" to boleto))
        }
        route("GET", "api/boletos/{}") { req ->
            val o = state.orders.firstOrNull { it.id == req.args[0].toIntOrNull() && it.boleto != null } ?: refuse(404, "Boleto não encontrado.")
            Reply(200, "<html><body><h1>Boleto do pedido ${o.numero}</h1><p>${o.boleto}</p></body></html>", "text/html; charset=utf-8")
        }
        route("POST", "api/pagamentos") { req ->
            val o = order(req, orderIdOf(req.json))
            if (!cardAccepted(req.json)) refuse(400, "Pagamento recusado: cartão inválido.")
            pay(o, req.json.str("FormaPagamentoCodigo") ?: "cartaocredito")
            simple("Pagamento aprovado.")
        }
        route("POST", "api/pagamentos/mobypay") { req ->
            val o = order(req, orderIdOf(req.json))
            if (!cardAccepted(req.json)) fail(400, "Pagamento recusado: cartão inválido.")
            else ok(mapOf("sucesso" to true, "mensagem" to "Pagamento aprovado.")).also { pay(o, "cartaocredito") }
        }
        route("POST", "api/pagamentos/pix/{}") { req ->
            val u = user(req)
            val o = state.orders.firstOrNull { it.userId == u.id && it.registro == req.args[0] } ?: refuse(404, "Pedido não encontrado.")
            if (o.status !in listOf(2, 3) || o.pago) refuse(400, "Este pedido não aguarda pagamento.")
            val text = Pix.code(o.valorTotal, o.registro!!)
            val image = "data:image/png;base64," + Pix.qrPng(text)
            o.status = 3
            o.formaPagamentoID = StubState.formaId("pix")
            o.pixInfo = gson.toJson(mapOf("DataGeracao" to StubState.nowUtc(), "QrCodeTexto" to text, "QrCode" to image))
            ok(mapOf("qrCode" to image, "linhaDigitavel" to text))
        }

        // ---------- loyalty (Fidelimax) ----------
        route("POST", "fidelimax/token") { req ->
            val creds = gson.fromJson(state.settings["LoyaltySettings"] ?: "{}", JsonObject::class.java)
            if (req.json.str("login") != creds.str("login") || req.json.str("password") != creds.str("password"))
                refuse(401, "Credenciais de fidelidade inválidas.")
            val token = UUID.randomUUID().toString()
            state.loyaltyTokens[token] = System.currentTimeMillis() + LOYALTY_TOKEN_SECONDS * 1000
            ok(mapOf("token" to token, "expiresIn" to LOYALTY_TOKEN_SECONDS))
        }
        route("GET", "fidelimax/saldo") { req -> ok(mapOf("pointsValue" to loyalty(req).points)) }
        route("GET", "fidelimax/premios") { req ->
            loyalty(req)
            ok(mapOf("gifts" to state.gifts.map { mapOf("id" to it.id, "name" to it.name, "points" to it.points) }))
        }
        route("POST", "fidelimax/resgate") { req ->
            val customer = loyalty(req)
            val gift = state.gifts.firstOrNull { it.id == req.json.int("giftId") }
            when {
                gift == null -> ok(mapOf("responseCode" to 104, "errorMsg" to "Prêmio não encontrado."))
                customer.points == 0 -> ok(mapOf("responseCode" to 103, "errorMsg" to "Consumidor sem pontos."))
                customer.points < gift.points -> ok(mapOf("responseCode" to 106, "errorMsg" to "Pontos insuficientes."))
                else -> {
                    customer.points -= gift.points
                    customer.history.add(StubState.Point("Resgate: ${gift.name}", -gift.points, StubState.now().take(10)))
                    ok(mapOf("responseCode" to 100, "voucher" to "VC${UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT)}"))
                }
            }
        }
        route("GET", "fidelimax/extrato") { req ->
            ok(mapOf("points" to loyalty(req).history.map { mapOf("description" to it.description, "points" to it.points, "date" to it.date) }))
        }

        // ---------- PagSeguro ----------
        route("GET", "pagseguro/payment-methods") { req ->
            pagSeguroSession(req.query["sessionId"])
            val amount = req.query["amount"]?.toDoubleOrNull() ?: 0.0
            val cards = state.bandeiras().associate { it["Bandeira"]!!.uppercase(Locale.ROOT) to
                mapOf("name" to it["Bandeira"]!!.uppercase(Locale.ROOT), "status" to "AVAILABLE") }
            ok(mapOf("error" to false, "paymentMethods" to mapOf(
                "BOLETO" to mapOf("name" to "BOLETO", "options" to mapOf("BOLETO" to mapOf("name" to "BOLETO",
                    "status" to if (amount >= 5.0) "AVAILABLE" else "UNAVAILABLE"))),
                "CREDIT_CARD" to mapOf("name" to "CREDIT_CARD", "options" to cards))))
        }
        route("GET", "pagseguro/creditcard/bin") { req ->
            pagSeguroSession(req.query["sessionId"])
            val brand = brandOf(req.query["creditCard"] ?: "") ?: refuse(400, "Cartão não reconhecido.")
            ok(mapOf("bin" to mapOf("brand" to mapOf("name" to brand), "cvvSize" to if (brand == "amex") 4 else 3,
                "expirable" to true, "validationAlgorithm" to "LUHN")))
        }
        route("GET", "pagseguro/installments") { req ->
            val max = pagSeguroSession(req.query["sessionId"])
            val amount = req.query["amount"]?.toDoubleOrNull() ?: refuse(400, "Valor inválido.")
            val brand = req.query["creditCardBrand"]?.lowercase(Locale.ROOT) ?: refuse(400, "Bandeira inválida.")
            val list = (1..minOf(max, maxParcelas(amount))).map { q ->
                val total = round2(if (q <= 3) amount else amount * (1 + 0.0199 * (q - 3)))
                mapOf("quantity" to q, "installmentAmount" to round2(total / q), "totalAmount" to total, "interestFree" to (q <= 3))
            }
            ok(mapOf("error" to false, "installments" to mapOf(brand to list)))
        }
        route("POST", "pagseguro/card") { req ->
            val f = req.form
            val number = f["cardNumber"] ?: ""
            val error = when {
                !state.pagSeguroSessions.containsKey(f["sessionId"]) -> "10001" to "invalid session."
                !luhn(number) -> "10000" to "invalid creditcard number."
                brandOf(number) == null || !brandOf(number).equals(f["cardBrand"], ignoreCase = true) -> "10000" to "invalid creditcard brand."
                else -> null
            }
            if (error != null) Reply(400, "$XML<errors><error><code>${error.first}</code><message>${error.second}</message></error></errors>", XML_TYPE)
            else {
                val token = UUID.randomUUID().toString().replace("-", "")
                state.cardTokens[token] = number.takeLast(4)
                Reply(200, "$XML<card><token>$token</token></card>", XML_TYPE)
            }
        }

        // ---------- Braspag ----------
        route("GET", "braspag/fingerprint") { req ->
            val id = req.query["session_id"]
            if (id.isNullOrEmpty()) refuse(400, "session_id ausente.")
            state.fingerprints.add(id)
            Reply(200, "")
        }
    }

    private fun login(user: StubState.User, facebook: Boolean): Reply {
        val token = UUID.randomUUID().toString()
        state.sessions[token] = StubState.Session(user.id, facebook)
        return ok(mapOf("success" to true, "accessToken" to token, "refreshToken" to UUID.randomUUID().toString()))
    }

    /** The customer of the query `cpf` (an empty one when unknown); HTTP 401 without a valid loyalty token. */
    private fun loyalty(req: Req): StubState.Loyalty {
        val expiry = state.loyaltyTokens[req.header("AuthToken")]
        if (expiry == null || expiry < System.currentTimeMillis()) refuse(401, "Token de fidelidade inválido ou expirado.")
        return state.loyalty[req.query["cpf"]?.filter { it.isDigit() }] ?: StubState.Loyalty(0)
    }

    /** The installment limit of the session; HTTP 401 for an unknown session. */
    private fun pagSeguroSession(id: String?): Int = state.pagSeguroSessions[id] ?: refuse(401, "Sessão PagSeguro inválida.")

    private fun orderIdOf(b: JsonObject): Int? = b.int("PedidoID") ?: b.int("PedidoId") ?: b.int("pedidoId") ?: b.int("ApiID")

    /** A card number must pass Luhn; a PagSeguro card token must be one this server issued. */
    private fun cardAccepted(b: JsonObject): Boolean {
        val number = b.str("NumeroCartao")?.filter { it.isDigit() }
        val token = b.str("TokenCartao") ?: b.str("CardToken") ?: b.str("token")
        return if (token != null) state.cardTokens.containsKey(token) else number != null && luhn(number)
    }

    private fun pay(o: StubState.Order, forma: String) =
        o.apply { status = 4; pago = true; formaPagamentoID = StubState.formaId(forma.lowercase(Locale.ROOT)); valorPagamento = valorTotal }

    private fun summary(o: StubState.Order) = linkedMapOf(
        "pedidoId" to o.id, "numeroPedido" to o.numero, "tituloPedido" to o.titulo, "statusPedidoId" to o.status,
        "statusPedidoDescricao" to StubState.statusText(o.status), "statusMensagensPedidoId" to o.statusMensagens,
        "statusPedidoPago" to o.pago, "precoTotal" to o.valorItens, "valorTotal" to o.valorTotal, "dataCriacao" to o.dataCriacao,
        "porcentagemAdcional" to o.porcentagem(o.valorAdicional), "valorAdicional" to o.valorAdicional,
        "porcentagemDesconto" to o.porcentagem(o.valorDesconto), "valorDesconto" to o.valorDesconto,
        "tipoLiberacaoPagamento" to o.tipoLiberacao, "tipoRetiradaPedido" to o.tipoRetirada,
        "novasMensagensCount" to o.mensagens.count { it.canalId == 1 && it.status == 1 }, "canalId" to 2,
        "filialId" to o.filialId, "flagLido" to (o.mensagens.none { it.status == 1 }))

    private fun detail(o: StubState.Order): Map<String, Any?> = linkedMapOf(
        "pedidoId" to o.id, "tituloPedido" to o.titulo, "observacoesAdicionais" to o.observacoes, "canalId" to 2,
        "numeroPedido" to o.numero, "dataCriacao" to o.dataCriacao, "statusPedidoId" to o.status,
        "statusPedidoDescricao" to StubState.statusText(o.status), "precoTotal" to o.valorItens, "valorItens" to o.valorItens,
        "valorAdicional" to o.valorAdicional, "valorTotal" to o.valorTotal, "valorDesconto" to o.valorDesconto,
        "tipoEnderecoID" to o.endereco?.let { 1 }, "endereco" to o.endereco?.rua, "cidade" to o.endereco?.cidade,
        "estado" to o.endereco?.estado, "cep" to o.endereco?.cep, "numero" to o.endereco?.numero, "bairro" to o.endereco?.bairro,
        "complemento" to o.endereco?.complemento, "tipoLiberacaoPagamento" to o.tipoLiberacao, "statusPedidoPago" to o.pago,
        "tipoRetiradaPedido" to o.tipoRetirada, "formaPagamentoID" to o.formaPagamentoID, "valorPagamento" to o.valorPagamento,
        "statusMensagensPedidoId" to o.statusMensagens, "ultimaMensagem" to o.mensagens.lastOrNull()?.mensagem,
        "registroPedido" to o.registro, "paymentInfo" to o.pixInfo?.let { mapOf("additionalInfo" to it) },
        "itens" to o.itens.map { mapOf("apiID" to it.id, "descricao" to it.descricao, "precoUnitario" to it.precoUnitario,
            "precoTotal" to round2(it.precoUnitario * it.quantidade), "quantidade" to it.quantidade,
            "statusItemPedidoId" to it.status, "statusItemPedidoDescricao" to StubState.itemStatusText(it.status)) })

    companion object {
        const val DEMO_EMAIL = "demo@example.com"
        const val DEMO_PASSWORD = "123456"
        const val DEMO_FACEBOOK_TOKEN = "demo-facebook-token"
        const val LOYALTY_TOKEN_SECONDS = 3600L
        private const val XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>"
        private const val XML_TYPE = "application/xml; charset=ISO-8859-1"
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

        /** Port from a port number or URL (argument), else the system property server.url, else 8089. */
        fun portFrom(arg: String?): Int {
            val url = arg ?: System.getProperty("server.url") ?: "http://localhost:8089/"
            return url.toIntOrNull() ?: URI(url).port.takeIf { it > 0 } ?: 80
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(portFrom(args.firstOrNull())).start()
            println("StubServer em ${server.baseUrl} (usuário ${DEMO_EMAIL} / ${DEMO_PASSWORD})")
        }

        fun parseQuery(raw: String?): Map<String, String> =
            raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            } ?: emptyMap()

        fun round2(v: Double) = Math.round(v * 100) / 100.0

        /** Installments allowed for an amount: one per R$ 10, 1 to 6. */
        fun maxParcelas(amount: Double) = (amount / 10).toInt().coerceIn(1, 6)

        fun luhn(number: String): Boolean {
            if (number.length < 12 || !number.all { it.isDigit() }) return false
            val sum = number.reversed().mapIndexed { i, c ->
                val d = c - '0'
                if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
            }.sum()
            return sum % 10 == 0
        }

        /** Card brand by its first digits (BIN), or null. */
        fun brandOf(number: String): String? {
            val n = number.filter { it.isDigit() }
            val p2 = n.take(2).toIntOrNull() ?: return null
            val p4 = n.take(4).toIntOrNull() ?: 0
            return when {
                listOf("636368", "438935", "504175", "451416", "636297", "5067", "4576", "4011").any { n.startsWith(it) } -> "elo"
                n.startsWith("606282") || n.startsWith("3841") -> "hipercard"
                p2 == 34 || p2 == 37 -> "amex"
                p2 == 36 || p2 == 38 || (n.take(3).toIntOrNull() ?: 0) in 300..305 -> "diners"
                n.startsWith("4") -> "visa"
                p2 in 51..55 || p4 in 2221..2720 -> "mastercard"
                else -> null
            }
        }
    }
}

fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.int(key: String): Int? = str(key)?.toDoubleOrNull()?.toInt()
fun JsonObject.dbl(key: String): Double? = str(key)?.toDoubleOrNull()
