/*
 * Drives the reminder path end to end through Host: Dart calls on the channel, fired alarms, boot,
 * time passing, notification taps and the stop action. It then checks the stored reminders, the
 * set alarms, the shown alert, the tone player, vibration and the diagnostics. Each test starts
 * with a fresh Host and a fresh app. Every step goes through Host.line or Host.call, and both end
 * by settling, so by the time an assertion runs, the alert service has already handled each start
 * it was sent.
 */
package com.bellelin.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.reminder.AlertItem
import app.reminder.ReminderStore
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
    private val host = Host()
    private val ctx = host.app
    /**
     * An hour in the past, so a daily reminder at hourAgo moves to hourAgo + day when it fires,
     * and a one-off at hourAgo is already over by the time a reboot happens.
     */
    private val hourAgo = System.currentTimeMillis() - 3_600_000L
    private val day = 86_400_000L

    /**
     * more is added right after the time, so it has to begin with a comma.
     */
    private fun schedule(id: Int, time: Long, more: String = "") =
        host.call("scheduleReminder", """{"id":$id,"time":$time$more}""")

    /**
     * Maps each alarm's alert_id to its trigger time, so a test can compare the whole set of
     * alarms at once.
     */
    private fun alarms(): Map<Int, Long> = shadowOf(ctx.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.getIntExtra("alert_id", 0) to it.triggerAtTime }

    private fun diag() = host.call("getDiag", null)

    @Test
    fun scheduleStoresAndSetsAlarmAndRejectsOtherText() {
        assertEquals("result: true", schedule(1, hourAgo + day, ""","rule":"daily""""))
        assertEquals("daily", ReminderStore.getReminder(ctx, 1)!!.rule)
        assertEquals(mapOf(1 to hourAgo + day), alarms())
        assertTrue(host.call("scheduleReminder", "not a reminder").startsWith("error: "))
        // Without a time, fromJson returns null, and the call answers bad_reminder.
        assertTrue(host.call("scheduleReminder", """{"id":2}""").startsWith("error: "))
        assertEquals("not implemented", host.call("openSettings", null))
    }

    @Test
    fun alarmShowsRingingAlertThatComesBackAndMovesDailyReminderOn() {
        schedule(1, hourAgo, ""","rule":"daily","title":"Water","body":"Stand up"""")
        host.line("alarms")
        val alert = host.alert()!!
        assertEquals("Water", alert.extras.getCharSequence("android.title").toString())
        // The alert first shows the folded custom layout.
        assertEquals(R.layout.reminder_notification_folded, alert.contentView.layoutId)
        assertTrue(host.player()!!.isLooping)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(host.player()).state)
        assertTrue(host.vibrating())
        // Firing moved the daily reminder on by one day under the same id and set its alarm for
        // that time.
        assertEquals(hourAgo + day, ReminderStore.getReminder(ctx, 1)!!.time)
        assertEquals(mapOf(1 to hourAgo + day), alarms())

        // After the alert is dismissed from outside, one minute of waiting shows it again.
        ctx.getSystemService(NotificationManager::class.java)!!.cancel(1)
        host.line("wait 1")
        assertNotNull(host.alert())
    }

    @Test
    fun oneOffIsRemovedAfterFiringAndUnknownIdDoesNothing() {
        schedule(2, hourAgo)
        host.line("alarms")
        assertNotNull(host.alert())
        assertNull(ReminderStore.getReminder(ctx, 2))
        assertTrue(alarms().isEmpty())

        host.line("stop")
        // No reminder is stored under id 99, so the receiver returns before starting any service.
        ctx.sendBroadcast(Intent(ctx, ReminderAlertReceiver::class.java).putExtra("alert_id", 99))
        host.settle()
        assertNull(host.alert())
        assertNull(host.service)
    }

    @Test
    fun stopFromNotificationEndsAlert() {
        schedule(1, hourAgo)
        host.line("alarms")
        host.line("stop")
        assertTrue(host.alert() == null && !host.vibrating() && host.service == null)
    }

    @Test
    fun autoStopAfterTenMinutesKeepsNotification() {
        schedule(1, hourAgo, ""","body":"Stand up"""")
        host.line("alarms")
        // Nine minutes in, the alert is still active. At ten minutes, the tone and vibration stop
        // and the service ends, but the notification stays, with a suffix added to its body.
        host.line("wait 9")
        assertTrue(host.vibrating())
        host.line("wait 1")
        assertEquals("Stand up（已自动停止）", host.alert()!!.extras.getCharSequence("android.text").toString())
        assertFalse(host.vibrating())
        assertNull(host.service)
    }

    @Test
    fun cancelReminderRemovesItAndItsAlarm() {
        schedule(1, hourAgo + day)
        assertEquals("result: true", host.call("cancelReminder", 1))
        assertNull(ReminderStore.getReminder(ctx, 1))
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun bootReschedulesAdvancesAndDrops() {
        schedule(1, hourAgo, ""","rule":"weekly"""")
        schedule(2, hourAgo)
        schedule(3, hourAgo + day)
        host.line("boot")
        // The weekly reminder at hourAgo becomes hourAgo + 7 days. The past one-off is dropped.
        // The future reminder keeps its time.
        assertEquals(mapOf(1 to hourAgo + 7 * day, 3 to hourAgo + day), alarms())
        assertEquals(listOf(1, 3), ReminderStore.loadReminders(ctx).map { it.id }.sorted())
    }

    @Test
    fun repeatRules() {
        // 09:00 on the given day in the default time zone, with every other field cleared first.
        fun at(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m, d, 9, 0) }.timeInMillis
        val leap = at(2024, Calendar.FEBRUARY, 29)
        val now = at(2024, Calendar.MARCH, 1)
        // Yearly from a leap day skips to the next leap day, four years on.
        assertEquals(at(2028, Calendar.FEBRUARY, 29), ReminderStore.nextTriggerTime(leap, "yearly", now))
        // Yearly from a day a year back lands on that day in the current year, because it is still
        // after now.
        assertEquals(at(2024, Calendar.MARCH, 5), ReminderStore.nextTriggerTime(at(2023, Calendar.MARCH, 5), "yearly", now))
        assertEquals(at(2024, Calendar.MARCH, 7), ReminderStore.nextTriggerTime(leap, "weekly", now))
        // Daily lands on the first 09:00 after now, one day after the leap day.
        assertEquals(at(2024, Calendar.MARCH, 2), ReminderStore.nextTriggerTime(leap, "daily", now))
        assertNull(ReminderStore.nextTriggerTime(leap, null, now))
    }

    @Test
    fun probeRunsInBackgroundAndDiagnosticsReadBack() {
        assertEquals("result: true", host.call("runProbe", null))
        // The probe reports through diagnostics and leaves no service running and no notification
        // shown.
        assertTrue(diag().contains("service_probe=ok"))
        assertNull(host.service)
        assertTrue(ctx.getSystemService(NotificationManager::class.java)!!.activeNotifications.isEmpty())
    }

    @Test
    fun workflowAlertCallsDartSideOrRecordsItsAbsence() {
        schedule(1, hourAgo, ""","payload":"workflow:backup"""")
        host.line("alarms")
        // Host's Dart handler answers "ran " plus the arguments, and the diagnostic records that
        // answer after ok:.
        assertTrue(diag().contains("workflow_autorun=ok:ran workflow:backup"))

        host.line("stop")
        schedule(2, hourAgo, ""","payload":"workflow:backup"""")
        // Destroying the activity cleans up its engine, which clears the service's channel.
        host.activity.destroy()
        host.line("alarms")
        assertTrue(ctx.getSharedPreferences("reminder_diag", 0).getString("workflow_autorun", "")!!.startsWith("skip:"))
    }

    @Test
    fun tapHandsPayloadOnceAndOnlyWithToken() {
        schedule(1, hourAgo, ""","payload":"open:notes"""")
        host.line("alarms")
        host.line("tap")
        // The first read returns the tapped payload, and the second read returns null.
        assertEquals("result: open:notes", host.call("takeNotificationPayload", null))
        assertEquals("result: null", host.call("takeNotificationPayload", null))

        // A forged token gets nothing, even though the payload text is genuine.
        host.activity.newIntent(Intent(ctx, MainActivity::class.java)
            .putExtra("notif_payload", "open:notes").putExtra("notif_token", "forged"))
        assertEquals("result: null", host.call("takeNotificationPayload", null))
    }

    @Test
    fun toneIsCopiedElseOriginalElseSystemDefault() {
        fun ring(uri: String): String? {
            // Starts the service directly with a show intent, so no alarm or stored reminder is
            // involved.
            ctx.startService(ReminderAlertService.createShowIntent(ctx,
                AlertItem.fromJson("""{"id":1,"time":0,"soundUri":"$uri"}""")!!))
            host.settle()
            return host.toneSource()
        }
        val readable = Uri.parse("content://media/tone/1")
        // A URI the resolver can open is copied, and the player gets the local copy.
        shadowOf(ctx.contentResolver).registerInputStream(readable, "RIFF tone".byteInputStream())
        val copy = ring(readable.toString())!!
        assertEquals("RIFF tone", File(copy).readText())

        // This URI has no registered stream, so the player is given the original URI.
        assertEquals("content://media/tone/2", ring("content://media/tone/2"))

        val broken = Uri.parse("content://media/tone/3")
        // If the original fails to play, the player falls back to the system default notification
        // sound and records the failed URI.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ctx, broken), IOException("gone"))
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), ring(broken.toString()))
        assertTrue(diag().contains("tone_fallback=content://media/tone/3"))
    }
}
