/*
 * Maps one row of the order_item table, tied to its order through orderID.
 */
package br.com.dorlato.mobypharma.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an order row also deletes its items through the cascade. The orderID index keeps
 * lookups by order, and those cascades, from scanning the whole table.
 */
@Entity(tableName = "order_item",
    foreignKeys = [ForeignKey(entity = OrderModel::class, parentColumns = ["id"], childColumns = ["orderID"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["orderID"])])
class OrderItemModel(
    @PrimaryKey
    @ColumnInfo(name = "id")
    var id:Int = 0,

    @ColumnInfo(name = "orderID")
    var orderID:Long? = 0,

    @ColumnInfo(name = "descricao")
    var descricao:String? = null,

    @ColumnInfo(name = "precoTotal")
    var precoTotal:Double = 0.0,

    @ColumnInfo(name = "precoUnitario")
    var precoUnitario:Double = 0.0,

    @ColumnInfo(name = "quantidade")
    var quantidade:Int = 0,

    @ColumnInfo(name = "statusItemPedidoId")
    var statusItemPedidoId:Int? = null,

    @ColumnInfo(name = "statusItemPedidoDescricao")
    var statusItemPedidoDescricao:String? = null
) : IModel
