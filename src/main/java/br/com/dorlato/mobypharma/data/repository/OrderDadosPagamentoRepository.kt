/*
 * Writes and reads an order's payment data in the local database, each step deferred until its
 * Completable or Observable is subscribed.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import io.reactivex.Completable
import io.reactivex.Observable

class OrderDadosPagamentoRepository(context: Context) {

    private val dao = AppDb.getInstance(context).orderDadosPagamentoDao()

    /**
     * The insert runs on whatever thread subscribes, so the caller picks the scheduler.
     */
    fun saveDB(model: OrderDadosPagamentoModel): Completable = Completable.fromAction { dao.insert(model) }

    /** The stored payment data of the order; none stored ends in an error. */
    fun getFromDB(orderID: Long): Observable<OrderDadosPagamentoModel> = Observable.fromCallable { dao.getByOrderID(orderID)!! }
}
