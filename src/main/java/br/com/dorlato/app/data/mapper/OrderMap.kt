/*
 * Converts order data between the server's request and response types and the app's local model
 * objects. Every function lives in one stateless singleton. The two Response entry points either
 * fill a new OrderModel or overwrite fields on one the caller passes in, and both hand the work to
 * the merge functions. Those merge functions also accept another OrderModel as the source. Merging
 * a detail response also rebuilds the item list and reads the PIX payment fields out of a JSON
 * string. The remaining functions build outgoing update and attachment requests, and map items,
 * messages and boleto payment data, tagging each with the owning local order id.
 */
package br.com.dorlato.app.data.mapper

import br.com.dorlato.mobypharma.core.utils.DateUtil
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil
import br.com.dorlato.mobypharma.core.utils.ImageUtil
import br.com.dorlato.mobypharma.data.model.IModel
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderMessageModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Request
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import java.util.UUID
import org.json.JSONObject

object OrderMap {

    /**
     * When initialModel is given, that same instance is changed in place and returned. Any fields
     * the list response does not carry, such as the address, keep their earlier values.
     */
    fun ResponseOrderObjectToOrderModel(data: Response.OrderObject, initialModel: OrderModel? = null): OrderModel {

        return MergeWithFieldsFromOrderObject(initialModel ?: OrderModel(), data)
    }

    /**
     * Works like the list entry point. It reuses initialModel when given, so one model can collect
     * data from both the list call and the detail call.
     */
    fun ResponseOrderDetailToOrderModel(data: Response.OrderDetail, initialModel: OrderModel? = null): OrderModel {

        return MergeWithFieldsFromOrderDetail(initialModel ?: OrderModel(), data)
    }

    /**
     * data must be a Response.OrderObject or an OrderModel. Anything else fails the cast in the
     * else branch with a ClassCastException. The method always returns the same model it received.
     */
    fun MergeWithFieldsFromOrderObject(model: OrderModel, data: Any): OrderModel {
        when (data) {
            is Response.OrderObject -> {
                model.apiid = data.pedidoId
                model.numeroPedido = data.numeroPedido
                model.tituloPedido = data.tituloPedido
                model.statusPedidoId = data.statusPedidoId
                model.statusPedidoDescricao = data.statusPedidoDescricao
                model.statusMensagensPedidoId = data.statusMensagensPedidoId
                model.statusPedidoPago = data.statusPedidoPago
                // Null totals from the server are stored as 0.0. Every other field is copied
                // exactly as received.
                model.precoTotal = data.precoTotal ?: 0.0
                model.valorTotal = data.valorTotal ?: 0.0
                model.dataCriacao = data.dataCriacao
                model.porcentagemAdcional = data.porcentagemAdcional
                model.valorAdicional = data.valorAdicional
                model.porcentagemDesconto = data.porcentagemDesconto
                model.valorDesconto = data.valorDesconto
                model.tipoLiberacaoPagamento = data.tipoLiberacaoPagamento
                model.tipoRetiradaPedido = data.tipoRetiradaPedido
                model.novasMensagensCount = data.novasMensagensCount
                model.lojaVirtualPedidoId = data.lojaVirtualPedidoId
                model.canalId = data.canalId
                model.filialId = data.filialId
                model.flagLido = data.flagLido
            }
            else -> {
                // The cast lets one OrderModel be refreshed from another using the same field set
                // as the response mapping. This is useful when copying a cached or edited model
                // into a live one.
                data as OrderModel
                model.apiid = data.apiid
                model.numeroPedido = data.numeroPedido
                model.tituloPedido = data.tituloPedido
                model.statusPedidoId = data.statusPedidoId
                model.statusPedidoDescricao = data.statusPedidoDescricao
                model.statusMensagensPedidoId = data.statusMensagensPedidoId
                model.statusPedidoPago = data.statusPedidoPago
                model.precoTotal = data.precoTotal
                model.valorTotal = data.valorTotal
                model.dataCriacao = data.dataCriacao
                model.porcentagemAdcional = data.porcentagemAdcional
                model.valorAdicional = data.valorAdicional
                model.porcentagemDesconto = data.porcentagemDesconto
                model.valorDesconto = data.valorDesconto
                model.tipoLiberacaoPagamento = data.tipoLiberacaoPagamento
                model.tipoRetiradaPedido = data.tipoRetiradaPedido
                model.novasMensagensCount = data.novasMensagensCount
                model.lojaVirtualPedidoId = data.lojaVirtualPedidoId
                model.canalId = data.canalId
                model.filialId = data.filialId
                model.flagLido = data.flagLido
            }
        }

        return model
    }

    /**
     * Follows the same contract as the list merge but covers the detail fields, including address,
     * payment, PIX and items. Fields that only the list response fills, such as
     * novasMensagensCount, flagLido and filialId, are left untouched here.
     */
    fun MergeWithFieldsFromOrderDetail(model: OrderModel, data: Any): OrderModel {
        when (data) {
            is Response.OrderDetail -> {
                model.apiid = data.pedidoId
                model.tituloPedido = data.tituloPedido
                model.observacoesAdicionais = data.observacoesAdicionais
                model.canalId = data.canalId
                model.numeroPedido = data.numeroPedido
                model.dataCriacao = data.dataCriacao
                model.statusPedidoId = data.statusPedidoId
                model.statusPedidoDescricao = data.statusPedidoDescricao
                model.precoTotal = data.precoTotal ?: 0.0
                model.valorItens = data.valorItens
                model.valorAdicional = data.valorAdicional
                model.valorTotal = data.valorTotal
                model.valorDesconto = data.valorDesconto
                model.tipoEnderecoId = data.tipoEnderecoID
                model.endereco = data.endereco
                model.cidade = data.cidade
                model.estado = data.estado
                model.cep = data.cep
                model.numero = data.numero
                model.bairro = data.bairro
                model.complemento = data.complemento
                model.tipoLiberacaoPagamento = data.tipoLiberacaoPagamento
                model.statusPedidoPago = data.statusPedidoPago
                model.tipoRetiradaPedido = data.tipoRetiradaPedido
                model.formaPagamentoID = data.formaPagamentoID
                model.valorPagamento = data.valorPagamento
                model.statusMensagensPedidoId = data.statusMensagensPedidoId
                model.ultimaMensagem = data.ultimaMensagem
                model.registrationId = data.registroPedido
                // The PIX payment data arrives as a JSON string in additionalInfo
                model.qrGeneratedAt = data.paymentInfo?.additionalInfo?.let {
                    // DataGeracao is read as a UTC timestamp in the ISO_SSS pattern and stored as
                    // the Date from the resulting Calendar.
                    DateUtil.stringUTCToCalendar(JSONObject(it).getString("DataGeracao"), DateUtil.Format.ISO_SSS.string).time
                } ?: model.qrGeneratedAt
                model.pixQRString = data.paymentInfo?.additionalInfo?.let {
                    JSONObject(it).getString("QrCodeTexto")
                } ?: model.pixQRString
                model.pixQRImage = data.paymentInfo?.additionalInfo?.let {
                    JSONObject(it).getString("QrCode")
                } ?: model.pixQRImage
                // The item list is replaced on every merge, never appended to. A null or empty
                // item list gives a new empty ArrayList.
                model.itens = when {
                    data.itens.isNullOrEmpty() -> ArrayList()
                    else -> ArrayList<IModel>().apply {
                        // Each item is linked by model.id, the local id, not by apiid. Items
                        // therefore carry whatever model.id holds at this point, so the model's
                        // local id should be set before this merge runs.
                        data.itens!!.forEach { add(ResponseOrderItemToOrderItemModel(it, model.id)) }
                    }
                }
            }
            else -> {
                data as OrderModel
                model.apiid = data.apiid
                model.tituloPedido = data.tituloPedido
                model.observacoesAdicionais = data.observacoesAdicionais
                model.canalId = data.canalId
                model.numeroPedido = data.numeroPedido
                model.dataCriacao = data.dataCriacao
                model.statusPedidoId = data.statusPedidoId
                model.statusPedidoDescricao = data.statusPedidoDescricao
                model.precoTotal = data.precoTotal
                model.valorItens = data.valorItens
                model.valorAdicional = data.valorAdicional
                model.valorTotal = data.valorTotal
                model.valorDesconto = data.valorDesconto
                model.tipoEnderecoId = data.tipoEnderecoId
                model.endereco = data.endereco
                model.cidade = data.cidade
                model.estado = data.estado
                model.cep = data.cep
                model.numero = data.numero
                model.bairro = data.bairro
                model.complemento = data.complemento
                model.tipoLiberacaoPagamento = data.tipoLiberacaoPagamento
                model.statusPedidoPago = data.statusPedidoPago
                model.tipoRetiradaPedido = data.tipoRetiradaPedido
                model.formaPagamentoID = data.formaPagamentoID
                model.valorPagamento = data.valorPagamento
                model.statusMensagensPedidoId = data.statusMensagensPedidoId
                model.ultimaMensagem = data.ultimaMensagem
                model.registrationId = data.registrationId
                model.qrGeneratedAt = data.qrGeneratedAt
                model.pixQRString = data.pixQRString
                model.pixQRImage = data.pixQRImage
                // The list reference is assigned directly, so both models end up sharing the same
                // item list object.
                model.itens = data.itens
            }
        }

        return model
    }

    /**
     * pedidoId and anexos come from the caller, not from the model, and the model's apiid is
     * ignored. The address is sent only as enderecoId, not as the individual address fields.
     */
    fun OrderModelToRequestOrderUpdate(
        data: OrderModel,
        pedidoId: UUID? = null,
        anexos: ArrayList<String>? = null
    ): Request.OrderInsert {
        return Request.OrderInsert(
            pedidoId = pedidoId,
            tituloPedido = data.tituloPedido,
            enderecoId = data.enderecoId,
            filialId = data.filialId,
            observacoesAdicionais = data.observacoesAdicionais,
            anexos = anexos
        )
    }

    /**
     * The server's apiID becomes the item's own id, and orderID ties the item to its local order.
     */
    fun ResponseOrderItemToOrderItemModel(data: Response.OrderItem, orderID: Long): OrderItemModel {
        return OrderItemModel().apply {
            this.id = data.apiID
            this.orderID = orderID
            this.descricao = data.descricao
            // Null unit and total prices become 0.0. Quantity and status are copied as received.
            this.precoUnitario = data.precoUnitario ?: 0.0
            this.precoTotal = data.precoTotal ?: 0.0
            this.quantidade = data.quantidade
            this.statusItemPedidoId = data.statusItemPedidoId
            this.statusItemPedidoDescricao = data.statusItemPedidoDescricao
        }
    }

    /**
     * The message keeps the server's id and is linked to the local order through orderID.
     */
    fun ResponseOrderMessageToOrderMessageModel(
        data: Response.OrderMessage,
        orderID: Long
    ): OrderMessageModel {
        return OrderMessageModel().apply {
            this.id = data.id
            this.orderID = orderID
            this.canalId = data.canalId
            this.dataCriacao = data.dataCriacao
            this.mensagem = data.mensagem
            this.statusMensagemId = data.statusMensagemId
        }
    }

    /**
     * Barcode attachments send their text content directly, using an empty string when it is null
     * or empty. Every other type reads the file, converts it to Base64 and is sent with type 2.
     */
    fun AttachmentModelToRequestOrderAttachment(data: OrderAttachmentModel, pedidoId: UUID): Request.OrderAttachment {
        // The barcode type is taken from the enum. The branch below only runs when data already
        // holds this same value, so the result is identical.
        val orderAttachmentType = EnumOrderUtil.OrderAttachmentType.barcode.orderAttachmentType
        var conteudoArquivo = ""
        // Without a file the name is an empty string. This also applies to barcode attachments
        // that have no file.
        val filename = data.file?.name ?: ""
        return when {
            data.orderAttachmentType == EnumOrderUtil.OrderAttachmentType.barcode.orderAttachmentType -> {
                conteudoArquivo = if (data.conteudoArquivo.isNullOrEmpty()) "" else data.conteudoArquivo!!
                Request.OrderAttachment(pedidoId, filename, conteudoArquivo, orderAttachmentType)
            }
            else -> data.file?.let {
                conteudoArquivo = ImageUtil.convertImageFileToBase64(it)
                Request.OrderAttachment(pedidoId, filename, conteudoArquivo, 2)
            } ?: Request.OrderAttachment(pedidoId, filename, conteudoArquivo, 2)
        }
    }

    /**
     * Only the boleto barcode number and URL are copied from FormaPagamento, together with the
     * local orderID that links the payment data to its order.
     */
    fun ResponseFormaPagamentoToOrderDadosPagamento(data: Response.FormaPagamento, orderID: Long): OrderDadosPagamentoModel {
        return OrderDadosPagamentoModel().apply {
            barCodeNumber = data.boletoResult.barCodeNumber
            boletoUrl = data.boletoResult.boletoUrl
            this.orderID = orderID
        }
    }
}
