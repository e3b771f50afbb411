/*
 * Room entity for doses that also schedules each dose's reminder with AlarmManager. Both
 * notification methods build the same package-bound broadcast Intent and a PendingIntent whose
 * request code is the dose id. Cancelling therefore finds the alarm set earlier even though its
 * Intent carries no extras, because PendingIntent matching ignores extras. The dose must already
 * have its database id, or doses sharing id 0 replace one another.
 */
package br.com.dorlato.mobypharma.data.model

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One dose of an alarm at data; dataTomada is when it was taken (null = pending). Deleting the
 * alarm deletes its doses.
 */
@Entity(tableName = "dose",
    foreignKeys = [ForeignKey(entity = AlarmModel::class, parentColumns = ["id"], childColumns = ["alarmID"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["alarmID"])])
class DoseModel : IModel {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var alarmID: Long = 0
    var data: Date = Date()
    var dataTomada: Date? = null

    /** Position in the shown list, not stored. */
    @Ignore
    var numeroDose: Int = 0

    /** Schedules the reminder of this dose at data; the PendingIntent is keyed by the dose id. */
    fun addNotification(context: Context, alarm: AlarmModel) {
        val intent = intent(context)
            .putExtra(EXTRA_DOSE_ID, id)
            .putExtra(EXTRA_ALARM_ID, alarm.id)
            .putExtra(EXTRA_ALARM_NAME, alarm.nome)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // set() lets the system batch delivery, so the reminder may arrive a little late;
        // RTC_WAKEUP wakes the device at that wall-clock time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, data.time, pendingIntent(context, intent))
    }

    /** Cancels the reminder scheduled by addNotification. */
    fun deleteNotification(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = pendingIntent(context, intent(context))
        alarmManager.cancel(pending)
        // Cancelling the PendingIntent as well stops it from being used again after the alarm is
        // removed.
        pending.cancel()
    }

    private fun intent(context: Context): Intent {
        return Intent(ACTION_DOSE_ALARM).setPackage(context.packageName)
    }

    private fun pendingIntent(context: Context, intent: Intent): PendingIntent {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so rescheduling a
        // dose carries the current alarm name.
        return PendingIntent.getBroadcast(context, id.toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object {
        const val ACTION_DOSE_ALARM = "br.com.dorlato.mobypharma.action.DOSE_ALARM"
        const val EXTRA_DOSE_ID = "EXTRA_DOSE_ID"
        const val EXTRA_ALARM_ID = "EXTRA_ALARM_ID"
        const val EXTRA_ALARM_NAME = "EXTRA_ALARM_NAME"
    }
}
