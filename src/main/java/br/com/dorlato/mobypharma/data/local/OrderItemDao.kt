/*
 * Order items per local order: insertAll overwrites items with the same id, and deleteByOrderID
 * clears an order's items, so calling it first makes insertAll swap the whole list.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import br.com.dorlato.mobypharma.data.model.OrderItemModel

@Dao
interface OrderItemDao {
    @Query("SELECT * FROM order_item WHERE orderID = :orderID")
    fun getByOrderID(orderID: Long): List<OrderItemModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(list: List<OrderItemModel>): List<Long>

    @Query("DELETE FROM order_item WHERE orderID = :orderID")
    fun deleteByOrderID(orderID: Long)
}
