/*
 * Drives each OrderMap conversion between the server's Response and Request types and the local
 * models. It then checks the two merge functions that update an existing OrderModel from a list
 * entry or from a detail response. The merge test reuses one model across three calls, so each
 * step's expectations depend on what the previous step left. Fields are compared as mixed lists so
 * that one assertion covers many values.
 */
package br.com.dorlato.mobypharma.data

import br.com.dorlato.app.data.mapper.OrderMap
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Request
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import java.io.File
import java.time.Instant
import java.util.UUID
import org.junit.Assert.*
import org.junit.Test

class OrderMapTest : AppTest() {

    /**
     * A new random UUID is made on each run. The mappers only copy it into the request, so
     * equality with the expected request holds whatever its value.
     */
    private val uuid = UUID.randomUUID()

    @Test
    fun everyMapping() {
        val o = OrderMap.ResponseOrderObjectToOrderModel(Response.OrderObject(pedidoId = 1, valorTotal = 9.5, flagLido = true))
        assertEquals(listOf<Any?>(1, 9.5, true), listOf(o.apiid, o.valorTotal, o.flagLido))
        // tipoEnderecoID maps to tipoEnderecoId and registroPedido to registrationId. Each item
        // becomes an OrderItemModel.
        val d = OrderMap.ResponseOrderDetailToOrderModel(Response.OrderDetail(endereco = "Rua A", tipoEnderecoID = 1,
            registroPedido = "PED-1", itens = listOf(Response.OrderItem(5, "Item", 2.0, 4.0, 2, 1, "Ativo"))))
        assertEquals(listOf<Any?>("Rua A", 1, "PED-1"), listOf(d.endereco, d.tipoEnderecoId, d.registrationId))
        val item = d.itens!!.single() as OrderItemModel
        // The assertion lists the OrderItem constructor arguments in order: id, description, unit
        // price, total, quantity, status id, status description.
        assertEquals(listOf<Any?>(5, "Item", 2.0, 4.0, 2, 1, "Ativo"), listOf(item.id, item.descricao, item.precoUnitario,
            item.precoTotal, item.quantidade, item.statusItemPedidoId, item.statusItemPedidoDescricao))
        // statusPedidoId is set but absent from the expected request, so the update mapping does
        // not carry it.
        val order = OrderModel().apply { tituloPedido = "T"; enderecoId = 4; filialId = 3; observacoesAdicionais = "obs"; statusPedidoId = 2 }
        assertEquals(Request.OrderInsert(uuid, "T", 4, 3, "obs", arrayListOf("a.jpg")),
            OrderMap.OrderModelToRequestOrderUpdate(order, uuid, arrayListOf("a.jpg")))
        // The second argument, 7, becomes the message's orderID as a Long.
        val m = OrderMap.ResponseOrderMessageToOrderMessageModel(Response.OrderMessage(3, 1, "2024-03-10", "Oi", 2), 7)
        assertEquals(listOf<Any?>(3, 7L, 1, "Oi", 2), listOf(m.id, m.orderID, m.canalId, m.mensagem, m.statusMensagemId))
        val dados = OrderMap.ResponseFormaPagamentoToOrderDadosPagamento(Response.FormaPagamento(boletoResult = Response.BoletoResult("341", "url")), 7)
        assertEquals(listOf<Any?>(7L, "341", "url"), listOf(dados.orderID, dados.barCodeNumber, dados.boletoUrl))
        val jpg = File(app.filesDir, "r.jpg").apply { writeText("abc") }
        fun send(type: Int, text: String? = null, f: File? = null) = OrderMap.AttachmentModelToRequestOrderAttachment(
            OrderAttachmentModel().apply { orderAttachmentType = type; conteudoArquivo = text; file = f }, uuid)
        // Four attachment cases. Type 1 with text sends the text and an empty file name. Type 1
        // with only a file sends its name and empty content. Type 2 with both sends the name, with
        // content taken from the file instead of the text. Type 2 with neither sends two empty
        // strings.
        assertEquals(Request.OrderAttachment(uuid, "", "789", 1), send(1, "789"))
        assertEquals(Request.OrderAttachment(uuid, "r.jpg", "", 1), send(1, f = jpg))
        assertEquals(Request.OrderAttachment(uuid, "r.jpg", "YWJj", 2), send(2, "789", jpg))
        assertEquals(Request.OrderAttachment(uuid, "", "", 2), send(2))
    }

    @Test
    fun mergesKeepOrOverwriteTheirOwnFields() {
        val m = OrderModel().apply {
            id = 7; filialId = 3; novasMensagensCount = 2; precoTotal = 5.0; endereco = "Velha"; itens = arrayListOf(OrderItemModel())
        }
        // The list-entry merge overwrites prices with the response's defaults (precoTotal goes
        // from 5.0 to 0.0), takes filialId 4 and resets the message count from 2 to 0. It leaves
        // endereco and the single item untouched.
        OrderMap.MergeWithFieldsFromOrderObject(m, Response.OrderObject(pedidoId = 1, filialId = 4))
        assertEquals(listOf<Any?>(0.0, 0.0, 4, 0, "Velha", 1), listOf(m.precoTotal, m.valorTotal, m.filialId, m.novasMensagensCount, m.endereco, m.itens!!.size))

        // precoTotal is put back to 5.0 so the next step can show that the detail merge also
        // overwrites it.
        m.precoTotal = 5.0
        // paymentInfo carries a JSON string. The merge reads DataGeracao into qrGeneratedAt and
        // QrCodeTexto and QrCode into pixQRString and pixQRImage.
        val info = """{"DataGeracao":"2024-03-10T12:00:00.000","QrCodeTexto":"000201","QrCode":"data:image/png;base64,AA"}"""
        OrderMap.MergeWithFieldsFromOrderDetail(m, Response.OrderDetail(pedidoId = 1, endereco = "Nova",
            paymentInfo = Response.PaymentInfo(info), itens = listOf(Response.OrderItem(apiID = 5, quantidade = 2))))
        assertEquals(listOf<Any?>(0.0, 4, "Nova", "000201", "data:image/png;base64,AA"), listOf(m.precoTotal, m.filialId, m.endereco, m.pixQRString, m.pixQRImage))
        // The expected milliseconds treat the zoneless DataGeracao as UTC.
        assertEquals(Instant.parse("2024-03-10T12:00:00Z").toEpochMilli(), m.qrGeneratedAt!!.time)
        val item = m.itens!!.single() as OrderItemModel
        // The detail merge replaces the item list with the response's items and stamps each with
        // the model's id 7 as orderID.
        assertEquals(listOf<Any?>(5, 7L, 0.0, 0.0, 2), listOf(item.id, item.orderID, item.precoUnitario, item.precoTotal, item.quantidade))

        // A detail without paymentInfo keeps the earlier Pix string, while its missing item list
        // leaves the model with no items.
        OrderMap.MergeWithFieldsFromOrderDetail(m, Response.OrderDetail(pedidoId = 1))
        assertEquals(listOf<Any?>("000201", 0), listOf(m.pixQRString, m.itens!!.size))

    }
}
