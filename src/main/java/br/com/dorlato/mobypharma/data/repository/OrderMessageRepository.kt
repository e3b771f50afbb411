/*
 * Keeps an order's messages: it reads them from the local database, refreshes them from the API
 * and posts new ones. Messages are fetched by the order's API id but stored under its local id, so
 * syncFromApi needs both. saveMessageApi leaves the database untouched; only syncFromApi writes
 * local rows.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.app.data.mapper.OrderMap
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.OrderMessageModel
import br.com.dorlato.mobypharma.data.remote.ApiClient
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Request
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import io.reactivex.Observable

class OrderMessageRepository(context: Context) {

    private val context = context.applicationContext
    private val db = AppDb.getInstance(context)
    private val dao = db.orderMessageDao()

    fun getListFromDB(orderID: Long): Observable<List<OrderMessageModel>> = Observable.fromCallable { dao.getByOrderID(orderID) }

    /** The order's messages from the API, stored in place of the old ones for the local order id. */
    fun syncFromApi(orderApiID: Int, orderID: Long): Observable<List<OrderMessageModel>> =
        ApiClient.api(context).getMessages(orderApiID).map { list ->
            val models = list.map { OrderMap.ResponseOrderMessageToOrderMessageModel(it, orderID) }
            // The old rows are deleted and the new ones inserted in one transaction, so an empty
            // API list leaves the order with no stored messages.
            db.runInTransaction {
                dao.deleteByOrderID(orderID)
                dao.insertAll(models)
            }
            // Emits the mapped models, not a fresh read of the table.
            models
        }

    fun saveMessageApi(orderApiID: Int, message: String): Observable<Response.Simple> =
        ApiClient.api(context).saveMessage(orderApiID, Request.OrderMessage(message))
}
