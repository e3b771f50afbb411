/*
 * Room access to the alarm table. insert tries an ignoring insert and falls back to an update in
 * one transaction, so an existing alarm keeps its doses.
 */
package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import br.com.dorlato.mobypharma.data.model.AlarmModel

@Dao
abstract class AlarmDao {
    @Query("SELECT * FROM alarm")
    abstract fun getAll(): List<AlarmModel>

    @Query("SELECT * FROM alarm WHERE id = :id")
    abstract fun getByID(id: Long): AlarmModel?

    /** Inserts, or updates the row with the same id (a REPLACE would cascade-delete its doses). */
    @Transaction
    open fun insert(alarm: AlarmModel): Long {
        val id = insertIgnore(alarm)
        if (id != -1L) return id
        update(alarm)
        return alarm.id
    }

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insertIgnore(alarm: AlarmModel): Long

    @Update
    abstract fun update(alarm: AlarmModel)

    @Delete
    abstract fun delete(alarm: AlarmModel)

    /** proximaDose = the earliest dose of the alarm not taken yet (null when none). */
    @Query("UPDATE alarm SET proximaDose = (SELECT MIN(data) FROM dose WHERE alarmID = :alarmID AND dataTomada IS NULL) WHERE id = :alarmID")
    abstract fun updateNextDose(alarmID: Long): Int
}
