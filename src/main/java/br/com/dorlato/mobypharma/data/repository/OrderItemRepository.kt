/*
 * Reads and replaces the items of an order in the local database, keyed by the order's local id.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import io.reactivex.Completable
import io.reactivex.Observable

class OrderItemRepository(context: Context) {

    private val db = AppDb.getInstance(context)
    private val dao = db.orderItemDao()

    fun getListFromDB(orderID: Long): Observable<List<OrderItemModel>> = Observable.fromCallable { dao.getByOrderID(orderID) }

    /** Replaces the stored items of the order with these. */
    fun saveDB(orderID: Long, itens: List<OrderItemModel>): Completable = Completable.fromAction {
        // Stamps every item with the target order before insertion, so getListFromDB(orderID)
        // finds them whatever orderID they carried before.
        itens.forEach { it.orderID = orderID }
        // Delete and insert share one transaction, so a failed insert rolls the delete back and
        // the old items stay.
        db.runInTransaction {
            dao.deleteByOrderID(orderID)
            dao.insertAll(itens)
        }
    }
}
