package br.com.dorlato.mobypharma.data.model

object CartModel {

    /** Sum of precoTotal of the order items in the list; other rows are skipped. */
    fun calculateTotalAmount(itens: List<IModel>?): Double {
        return itens?.filterIsInstance<OrderItemModel>()?.sumOf { it.precoTotal } ?: 0.0
    }
}
