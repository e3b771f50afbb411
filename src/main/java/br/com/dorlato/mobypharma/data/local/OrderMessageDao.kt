/*
 * Messages per local order; since id is the server's key, a message received again overwrites its
 * row instead of duplicating it, and deleteByOrderID clears an order's messages.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import br.com.dorlato.mobypharma.data.model.OrderMessageModel

@Dao
interface OrderMessageDao {
    @Query("SELECT * FROM order_message WHERE orderID = :orderID")
    fun getByOrderID(orderID: Long): List<OrderMessageModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(list: List<OrderMessageModel>): List<Long>

    @Query("DELETE FROM order_message WHERE orderID = :orderID")
    fun deleteByOrderID(orderID: Long)
}
