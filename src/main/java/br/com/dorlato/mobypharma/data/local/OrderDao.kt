/*
 * Room access to the order table, whose name is back-quoted because ORDER is an SQL keyword.
 * Orders are found by local id, by apiid, or by flagSync 0. insert, like AlarmDao's, tries an
 * ignoring insert and falls back to an update in one transaction.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import br.com.dorlato.mobypharma.data.model.OrderModel

@Dao
abstract class OrderDao {
    @Query("SELECT * FROM `order`")
    abstract fun getAll(): List<OrderModel>

    /**
     * If several rows share an apiid, LIMIT 1 returns just one of them, with no order guaranteed.
     */
    @Query("SELECT * FROM `order` WHERE apiid = :apiID LIMIT 1")
    abstract fun getByApiID(apiID: Int): OrderModel?

    @Query("SELECT * FROM `order` WHERE id = :id")
    abstract fun getByID(id: Long): OrderModel?

    /** Orders created here and not yet sent to the server. */
    @Query("SELECT * FROM `order` WHERE flagSync = 0")
    abstract fun getPendingSync(): List<OrderModel>

    /**
     * Inserts, or replaces the row with the same id and returns that id. An SQL REPLACE would
     * delete the row first and cascade to its items and attachments, so an existing row is updated.
     */
    @Transaction
    open fun insert(order: OrderModel): Long {
        val id = insertIgnore(order)
        // -1 means the id was already taken, so the existing row is updated instead.
        if (id != -1L) return id
        update(order)
        return order.id
    }

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insertIgnore(order: OrderModel): Long

    @Update
    abstract fun update(order: OrderModel)

    @Delete
    abstract fun delete(order: OrderModel)
}
