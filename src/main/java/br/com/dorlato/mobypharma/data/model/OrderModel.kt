/*
 * Room row for an order, plus rules read off its status. podePagar, podeRepetir, getStatusColor
 * and getStatusIcon each compare statusPedidoId with OrderStatusId values. A null or unlisted
 * status is neither payable nor repeatable, and it shows the received color and icon.
 * isAwaitingPixPayment builds on podePagar and the Pix columns qrGeneratedAt and pixQRString, and
 * Request.PixCode reads apiid and valorTotal from this class.
 */
package br.com.dorlato.mobypharma.data.model

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil.OrderStatusId
import java.util.Date

/**
 * An order; id is local, apiid is the server's pedidoId. flagSync false means created here and
 * not yet sent.
 */
@Entity(tableName = "order")
class OrderModel : IModel {
    /**
     * With autoGenerate, an id of 0 tells Room to assign a new key on insert, so a freshly built
     * object always becomes a new row.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var apiid: Int? = null
    var numeroPedido: Int? = null
    var tituloPedido: String? = null
    var statusPedidoId: Int? = null
    var statusPedidoDescricao: String? = null
    var statusMensagensPedidoId: Int? = null
    var statusPedidoPago: Boolean? = null
    /**
     * Unlike valorTotal, precoTotal is non-null and stays 0.0 until set; the Pix charge sends
     * valorTotal, not this field.
     */
    var precoTotal: Double = 0.0
    var valorItens: Double? = null
    var valorTotal: Double? = null
    var dataCriacao: String? = null
    var porcentagemAdcional: Double? = null
    var valorAdicional: Double? = null
    var porcentagemDesconto: Double? = null
    var valorDesconto: Double? = null
    var tipoLiberacaoPagamento: Int? = null
    var tipoRetiradaPedido: Int? = null
    var novasMensagensCount: Int = 0
    var lojaVirtualPedidoId: Int? = null
    var canalId: Int? = null
    var filialId: Int? = null
    var flagLido: Boolean? = null
    var observacoesAdicionais: String? = null
    var tipoEnderecoId: Int? = null
    var enderecoId: Int? = null
    var endereco: String? = null
    var numero: String? = null
    var complemento: String? = null
    var bairro: String? = null
    var cidade: String? = null
    var estado: String? = null
    var cep: String? = null
    var formaPagamentoID: Int? = null
    var valorPagamento: Double? = null
    var ultimaMensagem: String? = null
    /**
     * Defaults to true, so an object built in code counts as synced until this is set to false.
     */
    var flagSync: Boolean = true

    // Columns added by MIGRATION_20_21
    var qrGeneratedAt: Date? = null
    var registrationId: String? = null
    var pixQRImage: String? = null
    var pixQRString: String? = null

    /**
     * Not a Room column: it is null on every row read back from the database and must be filled by
     * other code.
     */
    @Ignore
    var itens: ArrayList<IModel>? = null

    /** A Pix code was generated and the order still waits for its payment. */
    val isAwaitingPixPayment: Boolean
        get() = podePagar() && qrGeneratedAt != null && !pixQRString.isNullOrEmpty()

    /** Accepted orders not yet paid can be paid. */
    fun podePagar(): Boolean {
        // statusPedidoPago != true treats null as unpaid: status aceito_aguardando_pagamento with
        // statusPedidoPago null gives true, and with true it gives false.
        return (statusPedidoId == OrderStatusId.aceito_aguardando_autorizacao.orderStatusId ||
                statusPedidoId == OrderStatusId.aceito_aguardando_pagamento.orderStatusId) &&
                statusPedidoPago != true
    }

    /** Closed orders (finished, cancelled or refused) can be ordered again. */
    fun podeRepetir(): Boolean {
        return statusPedidoId == OrderStatusId.finalizado.orderStatusId ||
                statusPedidoId == OrderStatusId.cancelado.orderStatusId ||
                statusPedidoId == OrderStatusId.recusado.orderStatusId
    }

    /**
     * Picks a color resource from the status and resolves it against the theme, so the result is a
     * packed color int, not a resource id.
     */
    fun getStatusColor(res: Resources, theme: Resources.Theme): Int {
        val color = when (statusPedidoId) {
            OrderStatusId.aceito_aguardando_autorizacao.orderStatusId,
            OrderStatusId.aceito_aguardando_pagamento.orderStatusId -> R.color.status_waiting
            OrderStatusId.pago.orderStatusId,
            OrderStatusId.em_entrega.orderStatusId -> R.color.status_progress
            OrderStatusId.finalizado.orderStatusId -> R.color.status_done
            OrderStatusId.cancelado.orderStatusId,
            OrderStatusId.recusado.orderStatusId -> R.color.status_canceled
            else -> R.color.status_received
        }
        return ResourcesCompat.getColor(res, color, theme)
    }

    /** Drawable id of the status icon. */
    fun getStatusIcon(): Int {
        // Groups statuses exactly as getStatusColor does; a status added to one when must go into
        // the other too, so color and icon agree.
        return when (statusPedidoId) {
            OrderStatusId.aceito_aguardando_autorizacao.orderStatusId,
            OrderStatusId.aceito_aguardando_pagamento.orderStatusId -> R.drawable.ic_status_waiting
            OrderStatusId.pago.orderStatusId,
            OrderStatusId.em_entrega.orderStatusId -> R.drawable.ic_status_progress
            OrderStatusId.finalizado.orderStatusId -> R.drawable.ic_status_done
            OrderStatusId.cancelado.orderStatusId,
            OrderStatusId.recusado.orderStatusId -> R.drawable.ic_status_canceled
            else -> R.drawable.ic_status_received
        }
    }
}
