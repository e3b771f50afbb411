/*
 * Builds and posts the dose reminder when the alarm fires. On Android O and later it first
 * registers the "doses" channel, which notifications there require. The notification id is the
 * dose id, so each dose keeps one notification.
 */
package br.com.dorlato.mobypharma.view

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.data.model.DoseModel

/** Shows the reminder that DoseModel.addNotification schedules, named by the alarm, under the dose id. */
class DoseAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps its importance, so this can run on
            // every alarm without resetting the user's choices.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.label_dose_channel), NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_status_waiting)
            .setContentTitle(intent.getStringExtra(DoseModel.EXTRA_ALARM_NAME))
            .setContentText(context.getString(R.string.label_dose_reminder))
            .setAutoCancel(true)
            .build()
        // A missing id gives 0, and the Long is cut to its low 32 bits, so 4294967297 becomes 1. A
        // later alarm for the same dose replaces its notification.
        manager.notify(intent.getLongExtra(DoseModel.EXTRA_DOSE_ID, 0).toInt(), notification)
    }

    companion object {
        const val CHANNEL_ID = "doses"
    }
}
