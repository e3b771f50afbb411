/*
 * One payment row per order: orderID is the key, so inserting again for an order replaces its row,
 * and getByOrderID returns null when none exists.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel

@Dao
interface OrderDadosPagamentoDao {
    @Query("SELECT * FROM order_dados_pagamento WHERE orderID = :orderID")
    fun getByOrderID(orderID: Long): OrderDadosPagamentoModel?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(model: OrderDadosPagamentoModel): Long
}
