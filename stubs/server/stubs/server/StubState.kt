// In-memory state of the server replacement (StubServer) for local runs and tests: users,
// sessions, orders, tenant settings, units, zones, loyalty points and gifts, PagSeguro sessions
// and card tokens, Braspag fingerprints; seeded with the demo user and four orders. Also the Pix
// code and its QR-like PNG, computed from the order.
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.abs

class StubState {

    class User(var id: Int, var name: String?, var email: String?, var password: String, var phone: String?, var cpf: String?,
               var birthday: String?, var gender: Int?, var zoneId: Int? = null, var facebookToken: String? = null,
               var picture: String? = null)
    class Session(val userId: Int, val facebook: Boolean)
    class Item(val id: Int, val descricao: String, val precoUnitario: Double, val quantidade: Int, var status: Int)
    /** canalId 1 = store, 2 = app; status 1 = new, 2 = read. */
    class Message(val id: Int, val canalId: Int, val dataCriacao: String, val mensagem: String, var status: Int)
    class Endereco(val rua: String, val numero: String, val complemento: String?, val bairro: String, val cidade: String,
                   val estado: String, val cep: String)
    /** status: the ids of EnumOrderUtil.OrderStatusId; tipoRetirada 1 store / 2 home; tipoLiberacao 1 pay now, 2 on pickup, 3 both. */
    class Order(val id: Int, val numero: Int, val userId: Int, var titulo: String?, var status: Int = 1, var dataCriacao: String = now()) {
        var observacoes: String? = null; var pago = false; var tipoRetirada = 1; var tipoLiberacao = 3; var filialId: Int? = 1
        var registro: String? = "PED-$id-${UUID.randomUUID().toString().take(4).uppercase(Locale.ROOT)}"
        var endereco: Endereco? = null
        var valorAdicional = 0.0; var valorDesconto = 0.0; var formaPagamentoID: Int? = null; var valorPagamento: Double? = null
        var pixInfo: String? = null; var boleto: String? = null; var uuid: String? = null
        val anexos = ArrayList<String>(); val itens = ArrayList<Item>(); val mensagens = ArrayList<Message>()

        val valorItens: Double get() = StubServer.round2(itens.filter { it.status == 1 }.sumOf { it.precoUnitario * it.quantidade })
        val valorTotal: Double get() = StubServer.round2(maxOf(0.0, valorItens + valorAdicional - valorDesconto))
        fun porcentagem(valor: Double) = if (valorItens > 0) StubServer.round2(valor * 100 / valorItens) else 0.0
        val statusMensagens: Int? get() = if (mensagens.isEmpty()) null else if (mensagens.any { it.canalId == 1 && it.status == 1 }) 1 else 2
    }

    class Gift(val id: Int, val name: String, val points: Int)
    class Point(val description: String, val points: Int, val date: String)
    class Loyalty(var points: Int, val history: ArrayList<Point> = ArrayList())

    val users = ArrayList<User>()
    val sessions = HashMap<String, Session>()
    val orders = ArrayList<Order>()
    var nextOrderId = 1005; var nextNumero = 504; var nextItemId = 20; var nextMessageId = 10

    /** Tenant settings by key (GET api/configuracoes/{key}); PrivacyTerm and LgpdTerm also feed GET api/configuracoes. */
    val settings = linkedMapOf(
        "MobyPayProvedorPagamento" to "Braspag",
        "LoyaltySettings" to """{"login":"farmacia-exemplo","password":"fidelidade-123"}""",
        "ZoneSettings" to """{"enabled":false}""",
        "Lockers" to """{"lockers":[{"id":1,"nome":"Armário inteligente - Shopping Centro","endereco":"Av. Paulista, 1000"}]}""",
        "PrivacyTerm" to "<h1>Termo de privacidade</h1><p>Usamos seus dados apenas para atender seus pedidos.</p>",
        "LgpdTerm" to "<h1>LGPD</h1><p>Você pode pedir a qualquer momento a remoção dos seus dados.</p>")

    val zones = linkedMapOf(1 to "Centro", 2 to "Zona Sul")

    val units = listOf(
        mapOf("id" to 1, "nome" to "Farmácia Exemplo - Centro", "endereco" to "Av. Paulista, 1000 - Bela Vista, São Paulo - SP", "telefone" to "(11) 3000-1000"),
        mapOf("id" to 2, "nome" to "Farmácia Exemplo - Zona Sul", "endereco" to "Av. Santo Amaro, 2500 - Brooklin, São Paulo - SP", "telefone" to "(11) 3000-2000"))

    val loyaltyTokens = HashMap<String, Long>()
    val gifts = listOf(Gift(1, "Desconto de R$ 5,00", 100), Gift(2, "Desconto de R$ 15,00", 250), Gift(3, "Kit de cuidados", 600))
    /** Points and statement by customer CPF (digits); a CPF not here has 0 points and no statement. */
    val loyalty = hashMapOf("52998224725" to Loyalty(250, arrayListOf(Point("Compra do pedido 498", 250, "2024-02-02"))))

    /** PagSeguro session id -> installment limit; card token -> last four digits. */
    val pagSeguroSessions = HashMap<String, Int>()
    val cardTokens = HashMap<String, String>()
    val fingerprints = ArrayList<String>()

    fun bandeiras() = listOf("Visa", "Mastercard", "Elo", "Amex", "Hipercard").map { mapOf("Bandeira" to it) }

    fun newOrder(userId: Int, titulo: String?): Order = Order(nextOrderId++, nextNumero++, userId, titulo).also { orders.add(it) }

    init {
        val demo = User(1, "Maria Demo", StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD, "(11) 98765-4321", "52998224725",
            "1990-05-20", 2, zoneId = 1, facebookToken = StubServer.DEMO_FACEBOOK_TOKEN)
        users.add(demo)

        orders.add(Order(1001, 501, demo.id, "Receita de antibiótico", 2, "2024-03-10T09:15:00.000").apply {
            observacoes = "Retiro no balcão após as 18h."
            valorDesconto = 2.0
            itens.add(Item(1, "Amoxicilina 500mg c/ 21 cápsulas", 32.9, 1, 1))
            itens.add(Item(2, "Dipirona 500mg c/ 10 comprimidos", 6.45, 2, 1))
            itens.add(Item(3, "Vitamina C 1g efervescente", 18.0, 1, 2))
            mensagens.add(Message(1, 1, "2024-03-10T10:02:00.000", "Olá! Seu pedido foi analisado e aguarda sua autorização.", 1))
        })
        orders.add(Order(1002, 502, demo.id, "Uso contínuo - pressão", 3, "2024-03-08T16:40:00.000").apply {
            tipoRetirada = 2
            tipoLiberacao = 1
            valorAdicional = 5.0
            endereco = Endereco("Rua das Flores", "120", "Apto 12", "Centro", "São Paulo", "SP", "01010-000")
            itens.add(Item(4, "Losartana 50mg c/ 30 comprimidos", 12.5, 2, 1))
        })
        orders.add(Order(1003, 498, demo.id, "Pedido de fevereiro", 6, "2024-02-02T14:30:00.000").apply {
            pago = true
            formaPagamentoID = formaId("dinheiro")
            itens.add(Item(5, "Paracetamol 750mg c/ 20 comprimidos", 9.9, 1, 1))
            mensagens.add(Message(2, 2, "2024-02-02T14:35:00.000", "Obrigada!", 2))
        })
        orders.add(Order(1004, 503, demo.id, "Foto da receita", 1, "2024-03-11T08:05:00.000").apply {
            anexos.add("receita.jpg")
        })
    }

    companion object {
        private val statusTexts = listOf("Aguardando análise", "Aguardando autorização", "Aguardando pagamento", "Pago",
            "Em entrega", "Finalizado", "Cancelado", "Recusado")

        fun statusText(id: Int) = statusTexts.getOrNull(id - 1)
        fun itemStatusText(id: Int) = listOf("Ativo", "Cancelado", "Não trabalhamos").getOrNull(id - 1)

        /** Payment form id by its key (the keys the payment-methods answers use). */
        fun formaId(forma: String) =
            listOf("dinheiro", "maquininha", "cheque", "boleto", "cartaocredito", "cartaodebito", "pix").indexOf(forma) + 1

        fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date())

        fun nowUtc(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    }
}

/** The Pix copy-paste code (EMV fields with CRC16) and a QR-like PNG drawn from it. */
object Pix {

    fun code(valor: Double, registro: String): String {
        fun f(id: String, v: String) = id + "%02d".format(v.length) + v
        val payload = f("00", "01") + f("26", f("00", "br.gov.bcb.pix") + f("01", "pix@farmaciaexemplo.com.br")) +
            f("52", "0000") + f("53", "986") + f("54", String.format(Locale.US, "%.2f", valor)) + f("58", "BR") +
            f("59", "FARMACIA EXEMPLO") + f("60", "SAO PAULO") + f("62", f("05", registro.filter { it.isLetterOrDigit() }.take(25))) + "6304"
        var crc = 0xFFFF
        for (b in payload.toByteArray()) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return payload + "%04X".format(crc and 0xFFFF)
    }

    /** Base64 PNG: 29x29 modules with three corner squares, the rest from the code's SHA-256. */
    fun qrPng(text: String): String {
        val bits = ByteArrayOutputStream()
        var block = text.toByteArray()
        repeat(4) { block = MessageDigest.getInstance("SHA-256").digest(block); bits.write(block) }
        val data = bits.toByteArray()
        fun module(x: Int, y: Int): Boolean {
            for ((cx, cy) in listOf(0 to 0, 22 to 0, 0 to 22)) {
                val dx = x - cx; val dy = y - cy
                if (dx in -1..7 && dy in -1..7) return dx in 0..6 && dy in 0..6 && maxOf(abs(dx - 3), abs(dy - 3)) != 2
            }
            val i = y * 29 + x
            // Every module outside the three finder squares and their light borders is taken from
            // hash bits (four chained SHA-256 digests give 1024 bits for the 841 cells of the
            // 29x29 grid). A real version-3 QR code of this size also has timing, alignment and
            // format-information patterns and encodes its data with error correction. This image
            // has none of that, so a scanner cannot read the Pix code back from it, while a real
            // Pix QR carries the copy-paste string itself.
            return (data[i / 8].toInt() shr (7 - i % 8)) and 1 == 1
        }
        val scale = 6
        val side = (29 + 8) * scale
        val raw = ByteArrayOutputStream()
        for (y in 0 until side) {
            raw.write(0)
            for (x in 0 until side) {
                val mx = x / scale - 4; val my = y / scale - 4
                raw.write(if (mx in 0..28 && my in 0..28 && module(mx, my)) 0 else 255)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        val d = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            d.writeInt(body.size)
            d.write(typed)
            d.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put(8).put(0).put(0).put(0).put(0).array())
        val z = ByteArrayOutputStream()
        DeflaterOutputStream(z).use { it.write(raw.toByteArray()) }
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
