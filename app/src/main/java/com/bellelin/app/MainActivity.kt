/*
 * Registers the method channel handler when the Flutter engine is configured and answers each Dart
 * call on it. Reminder calls go to ReminderStore, the probe starts ReminderAlertService, and
 * compression is handed to ImageCompressHandler, which answers later. The same channel is also
 * given to ReminderAlertService so that alerts can call into Dart, and it is taken back before the
 * engine is cleaned up. Notification taps arrive as intents, and Dart collects their payload with
 * takeNotificationPayload.
 */
package com.bellelin.app

import android.content.Intent
import androidx.core.content.ContextCompat
import app.reminder.AlertItem
import app.reminder.ReminderDiagStore
import app.reminder.ReminderStore
import image.ImageCompressHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's one channel to the Dart side: reminders, diagnostics and image compression.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "scheduleReminder" -> {
                    val e = (call.arguments as? String)?.let { AlertItem.fromJson(it) }
                    if (e == null) {
                        result.error("bad_reminder", "不是一条提醒", null)
                    } else {
                        // Saves the reminder before setting its alarm. The receiver looks the
                        // reminder up by id when the alarm fires, and it returns early if nothing
                        // is stored.
                        ReminderStore.saveReminder(this, e)
                        ReminderStore.scheduleAlarm(this, e.id, e.time)
                        result.success(true)
                    }
                }
                "cancelReminder" -> {
                    val id = call.arguments as Int
                    // Cancels the alarm and removes the stored reminder, so neither an alarm nor a
                    // reboot brings the reminder back.
                    ReminderStore.cancelAlarm(this, id)
                    ReminderStore.removeReminder(this, id)
                    result.success(true)
                }
                "runProbe" -> {
                    // The alert_probe extra starts the service as a check only. The tests show
                    // that it records service_probe=ok in the diagnostics and leaves no
                    // notification and no running service.
                    ContextCompat.startForegroundService(
                        this, Intent(this, ReminderAlertService::class.java).putExtra("alert_probe", true))
                    result.success(true)
                }
                "getDiag" -> result.success(ReminderDiagStore.readDiag(this))
                "takeNotificationPayload" -> result.success(takeNotificationPayload())
                "compressToMemory" -> ImageCompressHandler(call, result).startCompressToMemory(this)
                "compressToFile" -> ImageCompressHandler(call, result).startCompressToFile(this)
                else -> result.notImplemented()
            }
        }
        // Lets an alert that fires while this engine is alive call the Dart side. With no channel
        // set, the tests show the alert records a skip: diagnostic instead.
        ReminderAlertService.setEngineChannel(channel)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Cleared first, so that no alert calls into an engine that is being torn down.
        ReminderAlertService.setEngineChannel(null)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so takeNotificationPayload reads the latest tapped
        // notification and not the intent that first launched the activity.
        setIntent(intent)
    }

    /** The tapped notification's payload, once, and only with this install's token. */
    private fun takeNotificationPayload(): String? {
        val i = intent ?: return null
        val payload = i.getStringExtra("notif_payload")
        val token = i.getStringExtra("notif_token")
        // The payload is removed before the check, so a second call returns null even when the
        // token matched.
        i.removeExtra("notif_payload")
        // A payload is given to Dart only if the intent carries the same token that
        // ReminderStore.getToken returns. An intent with any other token, such as "forged", gives
        // null.
        return if (payload != null && token == ReminderStore.getToken(this)) payload else null
    }

    companion object {
        private const val CHANNEL = "com.bellelin.app/native"
    }
}
