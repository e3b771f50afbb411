/*
 * Non-item entries are skipped and a null list gives 0.0.
 */
package br.com.dorlato.mobypharma.data.model

import br.com.dorlato.mobypharma.core.utils.EnumOrderUtil.OrderItemStatusId

object CartModel {

    /** Sum of precoTotal of the order items in the list, less cancelled and not-worked ones. */
    fun calculateTotalAmount(itens: List<IModel>?): Double {
        val dropped = listOf(OrderItemStatusId.cancelado.orderItemStatusId, OrderItemStatusId.nao_trabalha.orderItemStatusId)
        // E.g. items of 10.0 and 5.0 plus a cancelled 3.0 total 15.0.
        return itens?.filterIsInstance<OrderItemModel>()?.filter { it.statusItemPedidoId !in dropped }?.sumOf { it.precoTotal } ?: 0.0
    }
}
