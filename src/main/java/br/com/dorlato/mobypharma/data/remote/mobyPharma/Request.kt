/*
 * Each class becomes one JSON body through the default Gson of ApiClient, which omits null
 * properties. Unset nullable fields, such as the email of FacebookLogin, are left out rather than
 * sent as null.
 */
package br.com.dorlato.mobypharma.data.remote.mobyPharma

import br.com.dorlato.mobypharma.data.model.OrderModel
import java.util.UUID

/**
 * Bodies sent to the app's API (Gson: JSON keys = the Kotlin names).
 */
class Request {

    data class Login(val email: String, val password: String)

    data class FacebookLogin(val token: String, val email: String?, val criarConta: Boolean, val aceiteTermo: Boolean)

    data class RemoveAccount(val password: String)

    /** The profile; birthday in "yyyy-MM-dd", picture a Base64 JPEG or null. */
    data class User(
        var name: String? = null,
        var email: String? = null,
        var phone: String? = null,
        var cpf: String? = null,
        var gender: Int? = null,
        var birthday: String? = null,
        var picture: String? = null
    )

    /**
     * pedidoId is a client-made UUID, which Gson writes as its text; the server answers with its
     * own numeric pedidoId in Response.OrderInsert.
     */
    data class OrderInsert(
        val pedidoId: UUID? = null,
        val tituloPedido: String? = null,
        val enderecoId: Int? = null,
        val filialId: Int? = null,
        val observacoesAdicionais: String? = null,
        val anexos: ArrayList<String>? = null
    )

    data class OrderAttachment(
        val pedidoId: UUID,
        val filename: String,
        val conteudoArquivo: String,
        val orderAttachmentType: Int
    )

    data class OrderMessage(val mensagem: String)

    /** Sent as form fields to the PagSeguro card-token service. */
    data class CardTokenPagSeguro(
        val sessionID: String,
        val amount: Double,
        val cardNumber: String,
        val cardBrand: String,
        val cardExpirationMonth: String,
        val cardExpirationYear: String
    )

    /** Pix charge for an order: its API id and total. */
    class PixCode(orderModel: OrderModel) {
        val pedidoId: Int? = orderModel.apiid
        val valor: Double? = orderModel.valorTotal
    }
}
