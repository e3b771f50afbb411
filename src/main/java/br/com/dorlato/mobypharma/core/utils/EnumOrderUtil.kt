package br.com.dorlato.mobypharma.core.utils

/** Ids the order API uses. */
object EnumOrderUtil {

    enum class OrderStatusId(val orderStatusId: Int) {
        aguardando_analise(1),
        aceito_aguardando_autorizacao(2),
        aceito_aguardando_pagamento(3),
        pago(4),
        em_entrega(5),
        finalizado(6),
        cancelado(7),
        recusado(8)
    }

    enum class OrderItemStatusId(val orderItemStatusId: Int) {
        ativo(1),
        cancelado(2),
        nao_trabalha(3)
    }

    /** tipoRetiradaPedido: picked up at the store or delivered home. */
    enum class OrderDeliveryType(val orderDeliveryType: Int) {
        store(1),
        home(2)
    }

    /** Same ids as OrderDeliveryType. */
    enum class OrderDeliveryRetiradaType(val orderDeliveryRetiradaType: Int) {
        loja(1),
        entrega(2)
    }

    /** barcode carries a text; image a picture file. */
    enum class OrderAttachmentType(val orderAttachmentType: Int) {
        barcode(1),
        image(2)
    }
}
