/*
 * Room-backed dose store whose methods run their DAO work when subscribed. Saving writes the
 * generated ids back into the given objects. Deleting cancels each dose's reminder before removing
 * rows, and counting gathers four totals.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.DoseModel
import io.reactivex.Completable
import io.reactivex.Observable

class DoseRepository(context: Context) {

    private val context = context.applicationContext
    private val dao = AppDb.getInstance(context).doseDao()

    /** Dose counts: all doses, taken ones, and the same for one alarm. */
    class Totalizadores(val qtd_total: Int, val qtd_tomada: Int, val qtd_total_do_id: Int, val qtd_tomada_do_id: Int)

    /** Inserts the doses and sets their new ids; emits the ids. */
    fun saveDB(list: ArrayList<DoseModel>): Observable<List<Long>> = Observable.fromCallable {
        val ids = dao.insertAll(list)
        // Room returns ids in list order, so ids[i] belongs to list[i]: saving three doses that
        // get ids 7, 8 and 9 sets list[0].id = 7.
        ids.forEachIndexed { i, id -> list[i].id = id }
        ids
    }

    fun saveDB(dose: DoseModel): Observable<Long> = Observable.fromCallable {
        dose.id = dao.insert(dose)
        dose.id
    }

    fun getListFromDB(alarmID: Long): Observable<List<DoseModel>> = Observable.fromCallable { dao.getByAlarmID(alarmID) }

    /** Deletes the alarm's doses and cancels their reminders. */
    fun deleteByAlarmID(alarmID: Long): Completable = Completable.fromAction {
        // Cancel first: once the rows are deleted, getByAlarmID would find nothing whose reminder
        // could be cancelled.
        dao.getByAlarmID(alarmID).forEach { it.deleteNotification(context) }
        dao.deleteByAlarmID(alarmID)
    }

    fun getTotalizadores(alarmID: Long): Observable<Totalizadores> = Observable.fromCallable {
        // Four separate queries. With 3 of 10 doses taken overall and 2 of 5 for this alarm, the
        // result is Totalizadores(10, 3, 5, 2).
        Totalizadores(dao.countTotal(), dao.countTaken(), dao.countTotalByAlarm(alarmID), dao.countTakenByAlarm(alarmID))
    }
}
