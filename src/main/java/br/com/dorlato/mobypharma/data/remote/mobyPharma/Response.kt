/*
 * All parameters have defaults, which gives each data class the no-arg constructor Gson uses; Gson
 * then sets only the keys present and skips keys a class lacks.
 */
package br.com.dorlato.mobypharma.data.remote.mobyPharma

/**
 * Answers of the app's API (Gson: JSON keys = the Kotlin names; a missing key keeps the default).
 */
class Response {

    /**
     * success defaults to false, so any body without the key reads as a failure; extra keys such
     * as errors are dropped.
     */
    data class Simple(val success: Boolean = false, val message: String? = null)

    /** Answer in Portuguese field names (MobyPay payment). */
    data class SimplePT(val sucesso: Boolean = false)

    /**
     * errorCode stays null when the answer has none, so comparing it with a code never matches by
     * accident; the tokens also stay null when absent.
     */
    data class Login(
        val success: Boolean = false,
        val errorCode: Int? = null,
        val message: String? = null,
        val accessToken: String? = null,
        val refreshToken: String? = null
    )

    /** The signed-in user; birthday "yyyy-MM-dd". */
    data class UserDetails(
        val success: Boolean = false,
        val message: String? = null,
        val userId: Int? = null,
        val name: String? = null,
        val email: String? = null,
        val phone: String? = null,
        val cpf: String? = null,
        val birthday: String? = null,
        val gender: Int? = null
    )

    /**
     * zoneId is null when the key is absent.
     */
    data class Zone(val success: Boolean = false, val message: String? = null, val zoneId: Int? = null)

    data class Settings(val success: Boolean = false, val privacyTermHTML: String? = null, val privacyTermLgpdHTML: String? = null)

    /**
     * value is kept as raw text; when it holds JSON the caller has to parse it a second time.
     */
    data class TenantSettingsForKey(val success: Boolean = false, val value: String? = null, val errors: List<String>? = null)

    /** One order of the user's list. */
    data class OrderObject(
        val pedidoId: Int? = null,
        val numeroPedido: Int? = null,
        val tituloPedido: String? = null,
        val statusPedidoId: Int? = null,
        val statusPedidoDescricao: String? = null,
        val statusMensagensPedidoId: Int? = null,
        val statusPedidoPago: Boolean? = null,
        val precoTotal: Double? = null,
        val valorTotal: Double? = null,
        val dataCriacao: String? = null,
        val porcentagemAdcional: Double? = null,
        val valorAdicional: Double? = null,
        val porcentagemDesconto: Double? = null,
        val valorDesconto: Double? = null,
        val tipoLiberacaoPagamento: Int? = null,
        val tipoRetiradaPedido: Int? = null,
        val novasMensagensCount: Int = 0,
        val lojaVirtualPedidoId: Int? = null,
        val canalId: Int? = null,
        val filialId: Int? = null,
        val flagLido: Boolean? = null
    )

    /** additionalInfo: JSON text {"DataGeracao": ISO_SSS UTC, "QrCodeTexto": ..., "QrCode": Base64 PNG}. */
    data class PaymentInfo(val additionalInfo: String? = null)

    /**
     * pedidoId here is the server id that OrderModel keeps as apiid. Gson matches names exactly,
     * so tipoEnderecoID must arrive with that capital D even though OrderModel spells it
     * tipoEnderecoId. additionalInfo inside paymentInfo is a JSON text of its own.
     */
    data class OrderDetail(
        val pedidoId: Int? = null,
        val tituloPedido: String? = null,
        val observacoesAdicionais: String? = null,
        val canalId: Int? = null,
        val numeroPedido: Int? = null,
        val dataCriacao: String? = null,
        val statusPedidoId: Int? = null,
        val statusPedidoDescricao: String? = null,
        val precoTotal: Double? = null,
        val valorItens: Double? = null,
        val valorAdicional: Double? = null,
        val valorTotal: Double? = null,
        val valorDesconto: Double? = null,
        val tipoEnderecoID: Int? = null,
        val endereco: String? = null,
        val cidade: String? = null,
        val estado: String? = null,
        val cep: String? = null,
        val numero: String? = null,
        val bairro: String? = null,
        val complemento: String? = null,
        val tipoLiberacaoPagamento: Int? = null,
        val statusPedidoPago: Boolean? = null,
        val tipoRetiradaPedido: Int? = null,
        val formaPagamentoID: Int? = null,
        val valorPagamento: Double? = null,
        val statusMensagensPedidoId: Int? = null,
        val ultimaMensagem: String? = null,
        val registroPedido: String? = null,
        val paymentInfo: PaymentInfo? = null,
        val itens: List<OrderItem>? = null
    )

    /**
     * apiID and quantidade are non-null and read as 0 when absent; the prices stay null.
     */
    data class OrderItem(
        val apiID: Int = 0,
        val descricao: String? = null,
        val precoUnitario: Double? = null,
        val precoTotal: Double? = null,
        val quantidade: Int = 0,
        val statusItemPedidoId: Int? = null,
        val statusItemPedidoDescricao: String? = null
    )

    /**
     * id defaults to 0 when absent, so 0 cannot be told apart from a missing id.
     */
    data class OrderMessage(
        val id: Int = 0,
        val canalId: Int? = null,
        val dataCriacao: String? = null,
        val mensagem: String? = null,
        val statusMensagemId: Int? = null
    )

    /**
     * pedidoId is the server's numeric order id, not the UUID sent in Request.OrderInsert.
     */
    data class OrderInsert(
        val success: Boolean = false,
        val message: String? = null,
        val pedidoId: Int? = null
    )

    data class BoletoResult(val barCodeNumber: String? = null, val boletoUrl: String? = null)

    /**
     * When boletoResult is absent it is an empty BoletoResult, so barCodeNumber and boletoUrl read
     * as null rather than the object itself.
     */
    data class FormaPagamento(
        val success: Boolean = false,
        val message: String? = null,
        val boletoResult: BoletoResult = BoletoResult()
    )

    /**
     * Both fields are null when absent; qrCode is Base64 text, not a decoded image.
     */
    data class PixRequestResponse(val qrCode: String? = null, val linhaDigitavel: String? = null)

    /**
     * numeroParcelas and production are nullable, while PagSeguroApi takes a non-null sessionID
     * and production, so the caller resolves nulls before passing them there.
     */
    data class PagSeguroSessionID(
        val sessionID: String? = null,
        val numeroParcelas: Int? = null,
        val production: Boolean? = null,
        val urlService: String? = null,
        val urlJavaScript: String? = null
    )
}
