/*
 * Reads an order's attachments by local order id and saves a batch; REPLACE overwrites rows whose
 * id exists, while id 0 gets a generated id.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel

@Dao
interface OrderAttachmentDao {
    @Query("SELECT * FROM order_attachment WHERE orderID = :orderID")
    fun getByOrderID(orderID: Long): List<OrderAttachmentModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(list: List<OrderAttachmentModel>): List<Long>
}
