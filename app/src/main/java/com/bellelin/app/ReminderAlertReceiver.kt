/*
 * On each alarm broadcast it finds the reminder by the alert_id extra and starts the alert service
 * in the foreground with it. It then deletes the reminder or stores and schedules its next time.
 * On BOOT_COMPLETED it only calls rescheduleAll, because the phone's alarms are gone after a
 * restart.
 */
package com.bellelin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.reminder.ReminderStore

/**
 * Receives ReminderStore's alarms and BOOT_COMPLETED, after which every reminder is scheduled
 * again.
 */
class ReminderAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            ReminderStore.rescheduleAll(context)
            return
        }
        val id = intent.getIntExtra("alert_id", 0)
        // The reminder was cancelled after its alarm was set.
        val e = ReminderStore.getReminder(context, id) ?: return
        // The alert is started with the current item, before the stored time moves on.
        ContextCompat.startForegroundService(context, ReminderAlertService.createShowIntent(context, e))
        // A repeating reminder moves on to its next time under the same id; a one-off is done.
        val next = ReminderStore.nextTriggerTime(e.time, e.rule, System.currentTimeMillis())
        if (next == null) {
            ReminderStore.removeReminder(context, id)
        } else {
            ReminderStore.saveReminder(context, e.copy(time = next))
            ReminderStore.scheduleAlarm(context, id, next)
        }
    }
}
