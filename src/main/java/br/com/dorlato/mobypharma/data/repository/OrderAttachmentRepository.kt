/*
 * Saves and reads an order's attachments in the local database; each call runs only when its
 * Observable is subscribed.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel
import io.reactivex.Observable

class OrderAttachmentRepository(context: Context) {

    private val dao = AppDb.getInstance(context).orderAttachmentDao()

    /** Inserts the attachments and sets their new ids; emits the ids. */
    fun saveOrderAttachmentDB(list: ArrayList<OrderAttachmentModel>): Observable<List<Long>> = Observable.fromCallable {
        val ids = dao.insertAll(list)
        // Relies on insertAll returning one id per item in list order, so ids[i] belongs to
        // list[i]; the models passed in are changed in place.
        ids.forEachIndexed { i, id -> list[i].id = id }
        ids
    }

    fun getListFromDB(orderID: Long): Observable<List<OrderAttachmentModel>> = Observable.fromCallable { dao.getByOrderID(orderID) }
}
