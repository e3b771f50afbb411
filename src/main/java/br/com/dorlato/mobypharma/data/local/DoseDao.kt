/*
 * Room queries on the dose table: an alarm's doses in time order, inserts that overwrite a row
 * with the same id, deletion per alarm, and counts that give progress as taken over total, overall
 * or per alarm.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import br.com.dorlato.mobypharma.data.model.DoseModel

@Dao
interface DoseDao {
    @Query("SELECT * FROM dose WHERE alarmID = :alarmID ORDER BY data")
    fun getByAlarmID(alarmID: Long): List<DoseModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(dose: DoseModel): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(list: List<DoseModel>): List<Long>

    @Query("DELETE FROM dose WHERE alarmID = :alarmID")
    fun deleteByAlarmID(alarmID: Long)

    @Query("SELECT COUNT(*) FROM dose")
    fun countTotal(): Int

    /**
     * A dose counts as taken once dataTomada is set, e.g. 3 taken of 10 total.
     */
    @Query("SELECT COUNT(*) FROM dose WHERE dataTomada IS NOT NULL")
    fun countTaken(): Int

    @Query("SELECT COUNT(*) FROM dose WHERE alarmID = :alarmID")
    fun countTotalByAlarm(alarmID: Long): Int

    @Query("SELECT COUNT(*) FROM dose WHERE alarmID = :alarmID AND dataTomada IS NOT NULL")
    fun countTakenByAlarm(alarmID: Long): Int
}
