/*
 * Wraps Room DAO calls in Rx sources, so each query runs only on subscription and on the
 * subscribing thread. Deleting goes through DoseRepository first, so dose reminders are cancelled
 * before the rows disappear.
 */
package br.com.dorlato.mobypharma.data.repository

import android.content.Context
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.AlarmModel
import io.reactivex.Completable
import io.reactivex.Observable

class AlarmRepository(context: Context) {

    private val dao = AppDb.getInstance(context).alarmDao()
    private val doseRepository = DoseRepository(context)

    /** Inserts or updates the alarm and sets its id; emits the id. */
    fun saveAlarmDB(alarm: AlarmModel): Observable<Long> = Observable.fromCallable {
        // insert returns the new row id, which is written back so the caller's object matches the
        // stored row.
        alarm.id = dao.insert(alarm)
        alarm.id
    }

    fun getListFromDB(): Observable<List<AlarmModel>> = Observable.fromCallable { dao.getAll() }

    /**
     * A missing alarm makes !! throw, which fromCallable delivers as an onError
     * NullPointerException instead of an emission.
     */
    fun getByIdFromDB(alarmID: Long): Observable<AlarmModel> = Observable.fromCallable { dao.getByID(alarmID)!! }

    /** Deletes the alarm with its doses, whose reminders are cancelled. */
    fun delete(alarm: AlarmModel): Completable =
        doseRepository.deleteByAlarmID(alarm.id).andThen(Completable.fromAction { dao.delete(alarm) })

    /** Sets the alarm's proximaDose to its earliest dose not taken yet. */
    fun updateNextDose(alarmID: Long): Completable = Completable.fromAction { dao.updateNextDose(alarmID) }
}
