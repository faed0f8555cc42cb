// The README's start: the app's real MainActivity under Robolectric, with this file doing the
// host's part, the Dart side and the phone. It reads the lines of -Dinput and prints what happens.
package example

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import com.bellelin.app.MainActivity
import com.bellelin.app.ReminderAlertService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * Runs as a Robolectric test, so the app works inside a simulated Android with no device.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host()
        // The file comes from the input system property, with example/sample.txt as the default.
        for (line in File(System.getProperty("input", "example/sample.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            host.line(line)?.let { println("  $it") }
            host.report().forEach { println("  $it") }
        }
    }
}

/** The Dart side and the phone around the app's MainActivity. */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    /**
     * setup takes the activity through create, start and resume, so the channel handler is
     * registered before any line runs.
     */
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val messenger = activity.get().getFlutterEngine()!!.dartExecutor.binaryMessenger
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The single alert service instance, created by settle and dropped once the service stops
     * itself.
     */
    var service: ServiceController<ReminderAlertService>? = null

    init {
        // Any source plays as an hour-long tone, longer than any wait here.
        ShadowMediaPlayer.setMediaInfoProvider {
            // Every source reports an hour's length, with a no-op event at the end.
            ShadowMediaPlayer.MediaInfo(HOUR, 0).apply { scheduleEventAtOffset(HOUR) { _, _ -> } }
        }
        // Answers the app's calls into Dart with "ran " plus the arguments.
        messenger.setDartHandler(CHANNEL) { call, result -> result.success("ran ${call.arguments}") }
    }

    /** Carries out one line of input; gives what a call answered. */
    fun line(line: String): String? {
        // limit = 3 keeps everything after the method name as one JSON argument, spaces included.
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        var answer: String? = null
        // A call argument is parsed as JSON. The alarms line fires a copy of the list, because
        // firing lets the receiver set new alarms. wait runs the main looper that many minutes
        // ahead. stop and tap send the alert's stop action and its content intent.
        when (words[0]) {
            "call" -> answer = call(words[1], words.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) })
            "alarms" -> shadowOf(alarmManager).scheduledAlarms.toList().forEach { shadowOf(alarmManager).fireAlarm(it) }
            "boot" -> {
                // A phone that starts again has no alarms left.
                shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
                app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            }
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(words[1].toLong()))
            "stop" -> alert()!!.actions.first { it.title == "关闭提醒" }.actionIntent.send()
            "tap" -> alert()!!.contentIntent.send()
            else -> answer = "unknown line"
        }
        // Runs everything a line started before the report is printed.
        settle()
        return answer
    }

    /** The Dart side calls [method] on the app's channel and waits for the answer. */
    fun call(method: String, arguments: Any?): String {
        var answer: String? = null
        messenger.callFromDart(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                // An image answer is printed as its size and its decoded bounds only.
                answer = "result: " + if (result is ByteArray) {
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(result, 0, result.size, o)
                    "${result.size} bytes, image ${o.outWidth}x${o.outHeight}"
                } else result
            }
            override fun error(code: String, message: String?, details: Any?) { answer = "error: $code $message" }
            override fun notImplemented() { answer = "not implemented" }
        })
        // Compression answers come from the background executor and are posted to the main looper,
        // so this loop idles the looper for up to 20 seconds until they arrive. It gives "no
        // answer" if nothing comes.
        val end = System.currentTimeMillis() + 20_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        settle()
        return answer ?: "no answer"
    }

    /** As the phone: delivers what is due, runs the services that the app started and opens activities. */
    fun settle() {
        // Repeats until no service start and no activity start is pending. Each pass first idles
        // the main looper and destroys a service that has stopped itself.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
            val intent = shadowOf(app).nextStartedService
            if (intent == null) {
                shadowOf(app).nextStartedActivity?.let { activity.newIntent(it) } ?: return
                continue
            }
            // Later starts reuse the same controller, as a started service on a phone gets
            // onStartCommand again and is not created anew.
            val c = service ?: Robolectric.buildService(ReminderAlertService::class.java, intent).create()
            service = c
            c.get().onStartCommand(intent, 0, 1)
        }
    }

    /** The alert notification, the one with the 关闭提醒 action. */
    fun alert(): Notification? = notificationManager.activeNotifications
        .map { it.notification }.firstOrNull { n -> n.actions?.any { it.title == "关闭提醒" } == true }

    /**
     * Reads the service's private player field.
     */
    fun player(): MediaPlayer? = service?.get()?.let { s ->
        ReminderAlertService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(s) as MediaPlayer?
    }

    /** What the alert's player plays: a path or a URI. */
    fun toneSource(): String? = player()?.let { p ->
        DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(shadowOf(p).dataSource) as String
    }

    fun vibrating() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    fun report(): List<String> {
        // Times are shown in the default time zone.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val alarms = shadowOf(alarmManager).scheduledAlarms.map {
            "${shadowOf(it.operation).savedIntent.getIntExtra("alert_id", 0)} at ${time.format(Date(it.triggerAtTime))}"
        }
        val shown = notificationManager.activeNotifications.map {
            "${it.id} \"${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
                "\"${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}\""
        }
        val sound = player()?.let { "${toneSource()} (${shadowOf(it).state})" } ?: "off"
        return listOf("alarms: $alarms", "notifications: $shown", "tone: $sound, vibrating: ${vibrating()}")
    }

    /**
     * Turns JSON into plain Kotlin values. Whole numbers that fit become Int, so "call
     * cancelReminder 1" passes an Int, as MainActivity expects.
     */
    private fun fromJson(v: Any?): Any? = when (v) {
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
        JSONObject.NULL -> null
        else -> v
    }

    companion object {
        /**
         * Must match the channel name in MainActivity.
         */
        const val CHANNEL = "com.bellelin.app/native"
        /**
         * One hour in milliseconds.
         */
        const val HOUR = 3_600_000
    }
}
