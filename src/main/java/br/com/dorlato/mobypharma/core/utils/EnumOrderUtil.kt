/*
 * Order-related ids as enums. Code reads the number field, not the ordinal, so each constant keeps
 * its fixed id even where numbering starts at 2 or skips values.
 */
package br.com.dorlato.mobypharma.core.utils

/** Ids the order API uses. */
object EnumOrderUtil {

    /**
     * Ordinal 0 is aceito_aguardando_autorizacao but its id is 2, so converting by ordinal would
     * give wrong ids.
     */
    enum class OrderStatusId(val orderStatusId: Int) {
        aceito_aguardando_autorizacao(2),
        aceito_aguardando_pagamento(3),
        pago(4),
        em_entrega(5),
        finalizado(6),
        cancelado(7),
        recusado(8)
    }

    enum class OrderItemStatusId(val orderItemStatusId: Int) {
        cancelado(2),
        nao_trabalha(3)
    }

    /** tipoRetiradaPedido: picked up at the store or delivered home. */
    enum class OrderDeliveryType(val orderDeliveryType: Int) {
        store(1)
    }

    /** Same ids as OrderDeliveryType. */
    enum class OrderDeliveryRetiradaType(val orderDeliveryRetiradaType: Int) {
        loja(1)
    }

    /** barcode carries a text; other types a picture file. */
    enum class OrderAttachmentType(val orderAttachmentType: Int) {
        barcode(1)
    }
}
