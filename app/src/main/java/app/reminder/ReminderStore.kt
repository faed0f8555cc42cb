/*
 * Keeps reminder entries as JSON strings in one private SharedPreferences file, keyed by their
 * integer id, and schedules an AlarmManager broadcast for each one. rescheduleAll loads every
 * stored entry and schedules the future ones as they are. It moves past entries forward with
 * nextTriggerTime, saving the new time, and deletes those with no next time. The store methods are
 * synchronized on the object and catch their own exceptions, returning an empty list, null or
 * nothing instead. A second preferences file holds a random token created on first request.
 */
package app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.bellelin.app.ReminderAlertReceiver
import java.security.SecureRandom
import java.util.Calendar

/**
 * 持续提醒登记存储 + 闹钟调度。
 */
object ReminderStore {
    private const val PREFS = "reminder_alert_store"
    private const val RUNTIME_PREFS = "orbitnest_alert_token"
    private const val TOKEN_KEY = "token_v1"

    /**
     * On the first call, or when the stored value is missing or empty, generates 16 random bytes
     * written as 32 lowercase hex characters and stores them; later calls return the same value,
     * and synchronization stops two first calls from each writing their own token.
     */
    @Synchronized fun getToken(ctx: Context): String {
        return try {
            val prefs = ctx.getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
            var token = prefs.getString(TOKEN_KEY, null)
            if (token.isNullOrEmpty()) {
                val bytes = ByteArray(16)
                SecureRandom().nextBytes(bytes)
                token = bytes.joinToString("") { "%02x".format(it) }
                prefs.edit().putString(TOKEN_KEY, token).apply()
            }
            token
        } catch (e: Exception) {
            AppLog.error("Orbitnest", "提醒 token 读取失败: ${e.message}")
            ""
        }
    }

    /**
     * Skips stored values that are not Strings and drops null results of AlertItem.fromJson; an
     * exception anywhere gives an empty list, not a partial one.
     */
    @Synchronized fun loadReminders(ctx: Context): List<AlertItem> {
        return try {
            getPrefs(ctx).all.values.mapNotNull { v ->
                (v as? String)?.let { AlertItem.fromJson(it) }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Synchronized fun getReminder(ctx: Context, id: Int): AlertItem? {
        return try {
            getPrefs(ctx).getString(id.toString(), null)?.let { AlertItem.fromJson(it) }
        } catch (_: Exception) { null }
    }

    /**
     * Writing under an id that is already stored replaces that entry, so ids act as unique keys.
     */
    @Synchronized fun saveReminder(ctx: Context, e: AlertItem) {
        try {
            getPrefs(ctx).edit().putString(e.id.toString(), e.toJson()).apply()
        } catch (ex: Exception) {
            AppLog.error("Orbitnest", "持续提醒登记写入失败: ${ex.message}")
        }
    }

    @Synchronized fun removeReminder(ctx: Context, id: Int) {
        try {
            getPrefs(ctx).edit().remove(id.toString()).apply()
        } catch (_: Exception) {}
    }

    @Synchronized fun clearReminders(ctx: Context) {
        try {
            getPrefs(ctx).edit().clear().apply()
        } catch (_: Exception) {}
    }

    /**
     * Steps a Calendar from fromTime until it is strictly after now: by 7 days for "weekly", by
     * whole years for "yearly", and by one day for any other non-empty rule; a null or empty rule
     * returns null at once.
     */
    fun nextTriggerTime(fromTime: Long, rule: String?, now: Long): Long? {
        if (rule.isNullOrEmpty()) return null
        val cal = Calendar.getInstance().apply { timeInMillis = fromTime }
        when (rule) {
            "weekly" -> {
                var i = 0
                // 5000 weekly steps reach about 95 years past fromTime.
                while (cal.timeInMillis <= now && i < 5000) {
                    cal.add(Calendar.DAY_OF_MONTH, 7)
                    i++
                }
            }
            "yearly" -> {
                // The day of month is captured before any add. Each step adds a year, plus up to 8
                // more while the day differs from it. The years are added to fromTime afresh, so a
                // Feb 29 that Calendar clamped to Feb 28 gets back to Feb 29 in a leap year.
                val targetDay = cal.get(Calendar.DAY_OF_MONTH)
                var years = 0
                var i = 0
                while (cal.timeInMillis <= now && i < 500) {
                    // Example: fromTime 2024-02-29 and now in 2025; years=1 gives 2025-02-28, so
                    // the inner loop tries 2026 and 2027 (both Feb 28) and stops at 2028-02-29.
                    cal.timeInMillis = fromTime; cal.add(Calendar.YEAR, ++years)
                    var j = 0
                    while (cal.get(Calendar.DAY_OF_MONTH) != targetDay && j < 8) {
                        cal.timeInMillis = fromTime; cal.add(Calendar.YEAR, ++years)
                        j++
                    }
                    i++
                }
            }
            else -> {
                var i = 0
                // Example: fromTime yesterday 08:00 and now today 10:00; the first add gives today
                // 08:00, still not after now, and the second gives tomorrow 08:00.
                while (cal.timeInMillis <= now && i < 8000) {
                    cal.add(Calendar.DAY_OF_MONTH, 1)
                    i++
                }
            }
        }
        // Checked again because a loop can stop at its cap while still at or before now.
        return if (cal.timeInMillis > now) cal.timeInMillis else null
    }

    /**
     * One failing entry is skipped and the rest are still handled.
     */
    fun rescheduleAll(ctx: Context) {
        val now = System.currentTimeMillis()
        val list = loadReminders(ctx)
        list.forEach { e ->
            try {
                // A time equal to now counts as past and goes through the advance path.
                if (e.time > now) {
                    scheduleAlarm(ctx, e.id, e.time)
                    return@forEach
                }
                val next = nextTriggerTime(e.time, e.rule, now)
                if (next == null) {
                    removeReminder(ctx, e.id)
                } else {
                    // The advanced entry keeps its id, so saving replaces the stored one and the
                    // new alarm replaces any earlier alarm for that id.
                    val advanced = e.copy(time = next)
                    saveReminder(ctx, advanced)
                    scheduleAlarm(ctx, e.id, next)
                }
            } catch (_: Exception) {}
        }
    }

    fun scheduleAlarm(ctx: Context, alertId: Int, triggerAt: Long) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = buildAlarmIntent(ctx, alertId)
            // On Android 12 and later without permission for exact alarms, the inexact call is
            // used, so the broadcast may arrive after triggerAt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } catch (e: Exception) {
            AppLog.error("Orbitnest", "持续提醒闹钟排程失败: ${e.message}")
        }
    }

    fun cancelAlarm(ctx: Context, alertId: Int) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(buildAlarmIntent(ctx, alertId))
        } catch (_: Exception) {}
    }

    /**
     * The request code is alertId, so calls for the same id yield matching PendingIntents;
     * scheduling again replaces the earlier alarm, and cancelAlarm reaches it.
     */
    fun buildAlarmIntent(ctx: Context, alertId: Int): PendingIntent {
        val intent = Intent(ctx, ReminderAlertReceiver::class.java).apply {
            action = "com.orbitnest.app.REMINDER_ALERT_FIRE"
            putExtra("alert_id", alertId)
        }
        return PendingIntent.getBroadcast(
            ctx,
            alertId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun getPrefs(ctx: Context): SharedPreferences {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
