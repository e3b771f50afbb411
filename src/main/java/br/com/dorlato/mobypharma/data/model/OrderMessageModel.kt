/*
 * No foreign key ties messages to orders, so deleting an order does not cascade to them; the
 * orderID index serves the per-order query.
 */
package br.com.dorlato.mobypharma.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A message of an order; id is the server's, orderID the local order id. */
@Entity(tableName = "order_message", indices = [Index(value = ["orderID"])])
class OrderMessageModel : IModel {
    @PrimaryKey
    var id: Int = 0
    var orderID: Long? = null
    var canalId: Int? = null
    var dataCriacao: String? = null
    var mensagem: String? = null
    var statusMensagemId: Int? = null
}
