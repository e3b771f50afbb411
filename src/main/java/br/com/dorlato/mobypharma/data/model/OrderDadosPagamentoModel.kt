/*
 * orderID is a set key, not generated, so re-inserting for the same order replaces its row.
 */
package br.com.dorlato.mobypharma.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Billet data of an order's payment, one row per local order id. */
@Entity(tableName = "order_dados_pagamento")
class OrderDadosPagamentoModel : IModel {
    @PrimaryKey
    var orderID: Long = 0
    var barCodeNumber: String? = null
    var boletoUrl: String? = null
}
