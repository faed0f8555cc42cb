/*
 * Runs a ringing reminder as a foreground service. A show intent posts an alarm-category
 * notification, loops a tone through MediaPlayer, starts a repeating vibration and schedules an
 * automatic stop after a time limit. A stop intent, sent by the notification's close button or by
 * swiping the notification away, ends sound and vibration and removes the notification. A probe
 * intent briefly enters the foreground to confirm that the service can start, then stops. Only one
 * alert is tracked at a time, through alertId, and a new show request clears the previous alert's
 * pending handler tasks before replacing it. Payloads marked as workflows are also forwarded to
 * the Flutter side through a static method channel when one has been set.
 */
package com.bellelin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.reminder.AlertItem
import app.reminder.AppLog
import app.reminder.ReminderDiagStore
import app.reminder.ReminderStore
import app.reminder.ReminderTones
import io.flutter.plugin.common.MethodChannel

/**
 * All handler tasks run on the main looper, which is the thread onStartCommand runs on, so the
 * deferred tasks and the intent handlers read and write the same fields in sequence.
 */
class ReminderAlertService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * 0 means no alert is active, and the deferred tasks and the stop path compare against it
     * before acting.
     */
    private var alertId: Int = 0
    private var title: String = ""
    private var body: String = ""
    /**
     * Passed to the app in the open intent and, when it starts with "workflow:", also forwarded to
     * the method channel.
     */
    private var payload: String? = null
    private var channelId: String = "bellelin_tools"
    /**
     * Tracks whether startForeground has been called, so stopForeground runs only while the
     * service is actually in the foreground.
     */
    private var foreground = false
    /**
     * Set by runProbe so that buildNotification leaves the probe's temporary notification out of
     * the render statistics.
     */
    private var probe = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Clearing queued tasks first keeps a pending repost or auto-stop from running against a
        // destroyed service.
        handler.removeCallbacksAndMessages(null)
        stopPlaybackAndVibration()
        alertId = 0
        super.onDestroy()
    }

    /**
     * Returning START_NOT_STICKY means the system does not recreate a killed service, and a null
     * intent that does arrive just stops it. Intents are routed in this order: the stop action,
     * then the probe extra, and anything else is handled as a show request.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        if (intent.action == ACTION_STOP) { cancelAlert(intent.getIntExtra(EXTRA_ID, 0)); return START_NOT_STICKY }
        if (intent.getBooleanExtra(EXTRA_PROBE, false)) { runProbe(intent.getIntExtra(EXTRA_ID, PROBE_ID)); return START_NOT_STICKY }
        handleShowIntent(intent)
        return START_NOT_STICKY
    }

    private fun handleShowIntent(intent: Intent) {
        val id = intent.getIntExtra(EXTRA_ID, 0)
        // An id of 0 or below cannot identify an alert, so the request is dropped and the service
        // stops.
        if (id <= 0) { stopSelf(); return }

        // Removes the previous alert's repost and auto-stop tasks. The old notification is
        // cancelled only when its id differs, because posting the same id replaces it anyway.
        handler.removeCallbacksAndMessages(null)
        if (alertId != 0 && alertId != id) getNotificationManager().cancel(alertId)
        stopPlaybackAndVibration()

        alertId = id
        title = intent.getStringExtra(EXTRA_TITLE) ?: "提醒"
        body = intent.getStringExtra(EXTRA_BODY) ?: ""
        payload = intent.getStringExtra(EXTRA_PAYLOAD)
        // The workflow is forwarded before any sound starts, and ringing goes ahead whether or not
        // the channel answers.
        runScheduledWorkflow(payload)

        // When the extras are missing, sound and vibration both default to on.
        val playSound = intent.getBooleanExtra(EXTRA_PLAY_SOUND, true)
        val vibrate = intent.getBooleanExtra(EXTRA_VIBRATE, true)
        val soundUri = intent.getStringExtra(EXTRA_SOUND_URI)
        channelId = intent.getStringExtra(EXTRA_CHANNEL_ID) ?: "bellelin_tools"
        val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME) ?: "工具通知"
        val channelDesc = intent.getStringExtra(EXTRA_CHANNEL_DESC) ?: ""
        // The channel is created only if absent, so an existing channel id keeps the sound and
        // vibration settings it was first created with.
        // It gets no sound of its own: the looping MediaPlayer is the one tone, so two never overlap.
        createChannel(channelId, channelName, channelDesc, false, vibrate, soundUri)

        // Enters the foreground with alertId as the notification id before ringing, so the sound
        // always has a visible notification to stop it.
        startForegroundAlert(buildNotification(false))

        // Schedules repost checks at 1.2 s, 3 s and 10 s. Each check reposts the notification only
        // if the same alert is still current and its notification is no longer showing.
        for (d in RING_RETRY_DELAYS_MS) {
            handler.postDelayed({ renotifyFromTask(id) }, d)
        }
        playRingtone(soundUri, playSound)
        startVibration(vibrate)
        // After MAX_DURATION_MS, dismissAlert silences the alert but leaves its notification in
        // place.
        handler.postDelayed(autoStopTask, MAX_DURATION_MS)
    }

    private fun renotifyFromTask(id: Int) {
        // Exits for a stale task whose alert has been replaced or stopped. A notification with
        // this id and the service's marker still showing also skips the repost, and
        // setOnlyAlertOnce keeps a repost from alerting again.
        if (alertId != id) return
        try {
            if (hasActiveNotification(id)) return
            getNotificationManager().notify(id, buildNotification(false))
        } catch (e: Exception) {
            AppLog.error("BelleLin", "持续提醒通知重占失败: ${e.message}")
        }
    }

    private fun startForegroundAlert(notification: Notification) {
        // From Android Q on, the media-playback foreground type is passed, matching the looping
        // tone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                alertId,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else startForeground(alertId, notification)
        foreground = true
    }

    private fun runProbe(reqId: Int) {
        // A ringing alert already keeps the service in the foreground; it is left as it is.
        if (alertId != 0) { ReminderDiagStore.recordDiag(this, "service_probe", "ok"); return }
        // For example, reqId 0 uses PROBE_ID (909090) and reqId 42 uses 42. "ok" is recorded only
        // after startForeground returns, so a failed start leaves no ok record.
        probe = true
        alertId = if (reqId > 0) reqId else PROBE_ID
        title = "提醒自检"
        body = ""
        payload = null
        channelId = CHANNEL_PROBE
        createChannel(CHANNEL_PROBE, "提醒自检", "后台唤醒自检的临时通知（可关掉）", false, false, null)
        startForegroundAlert(buildNotification(false))
        ReminderDiagStore.recordDiag(this, "service_probe", "ok")
        // 自检：已确认能启动，立即自停释放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
        else @Suppress("DEPRECATION") stopForeground(true)
        // The probe notification is already removed together with the foreground state, so only
        // the fields are reset before stopping.
        foreground = false
        alertId = 0
        stopSelf()
    }

    private fun runScheduledWorkflow(payload: String?) {
        // Only payloads that start with "workflow:" are forwarded, and they are sent whole; for
        // example, "workflow:abc" reaches onScheduledWorkflow as "workflow:abc".
        if (payload == null || !payload.startsWith("workflow:")) return
        // Read once into a local, so a concurrent setEngineChannel(null) cannot change the value
        // between the null check and the call.
        val engine = engineChannel
        if (engine == null) { ReminderDiagStore.recordDiag(this, "workflow_autorun", "skip:引擎不在（点通知可执行）"); return }
        try {
            // The result arrives later through the callback and is recorded as ok, error or
            // notImplemented. A success result that is not a string records "ok:" with nothing
            // after it.
            engine.invokeMethod(
                "onScheduledWorkflow",
                payload,
                object : MethodChannel.Result {
                    override fun success(result: Any?) { ReminderDiagStore.recordDiag(this@ReminderAlertService, "workflow_autorun", "ok:${result as? String ?: ""}") }
                    override fun error(code: String, message: String?, details: Any?) { ReminderDiagStore.recordDiag(this@ReminderAlertService, "workflow_autorun", "error:$code ${message ?: ""}") }
                    override fun notImplemented() { ReminderDiagStore.recordDiag(this@ReminderAlertService, "workflow_autorun", "error:notImplemented") }
                },
            )
        } catch (e: Exception) {
            // A synchronous failure is only logged and recorded, and the alert keeps ringing.
            AppLog.error("BelleLin", "定时工作流回调失败（用户仍可点通知执行）: ${e.message}")
            ReminderDiagStore.recordDiag(this, "workflow_autorun", "error:${e.message ?: "回调失败"}")
        }
    }

    private fun cancelAlert(requestedId: Int) {
        // An id of 0 or below means the current alert. With alert 5 ringing, a stop for 5 silences
        // everything and stops the service. A stop for 7 only cancels notification 7 and keeps 5
        // ringing. With nothing ringing, a stop for 7 cancels it and stops the service.
        val id = if (requestedId > 0) requestedId else alertId
        if (id == 0) { stopSelf(); return }
        if (id == alertId) {
            handler.removeCallbacksAndMessages(null)
            stopPlaybackAndVibration()
            try { getNotificationManager().cancel(id) } catch (_: Exception) {}
            if (foreground) {
                // STOP_FOREGROUND_REMOVE drops the notification along with the foreground state;
                // the cancel above has already been tried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
                else @Suppress("DEPRECATION") stopForeground(true)
                foreground = false
            }
            alertId = 0
        } else {
            try { getNotificationManager().cancel(id) } catch (_: Exception) {}
            // Another alert is still ringing, so the service has to stay alive.
            if (alertId != 0) return
        }
        stopSelf()
    }

    /**
     * Posted once for each show request, and removed through removeCallbacksAndMessages in
     * handleShowIntent, cancelAlert and onDestroy.
     */
    private val autoStopTask = Runnable { dismissAlert() }

    private fun dismissAlert() {
        if (alertId == 0) return
        // 到达时长上限：停止响铃和震动，通知保留并标为已自动停止
        stopPlaybackAndVibration()
        try { getNotificationManager().notify(alertId, buildNotification(true)) } catch (_: Exception) {}
        if (foreground) {
            // STOP_FOREGROUND_DETACH leaves the notification, just reposted with the stopped text,
            // in the status bar after the service stops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_DETACH)
            else @Suppress("DEPRECATION") stopForeground(false)
            foreground = false
        }
        stopSelf()
    }

    private fun startVibration(vibrate: Boolean) {
        // Vibration is skipped only in silent ringer mode, so vibrate mode still vibrates while
        // playRingtone stays quiet.
        if (!vibrate) return
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager?.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        try {
            val service = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return
            // The reference is kept so that stopPlaybackAndVibration can cancel the repeating
            // pattern.
            vibrator = service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 replays VIBRATE_PATTERN from its start (no delay, 800 ms on, 500
                // ms off) until it is cancelled.
                service.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0))
            } else {
                @Suppress("DEPRECATION")
                service.vibrate(VIBRATE_PATTERN, 0)
            }
        } catch (error: Exception) {
            AppLog.error("BelleLin", "持续提醒震动失败: ${error.message}")
        }
    }

    /**
     * Can be called with nothing playing: the player and vibrator references are cleared, and any
     * error from cancel is ignored.
     */
    private fun stopPlaybackAndVibration() {
        releasePlayer()
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    /**
     * stopped is true only from dismissAlert, and it switches the text to the auto-stopped form.
     */
    private fun buildNotification(stopped: Boolean): Notification {
        val stopIntent = Intent(this, ReminderAlertService::class.java)
            .setAction(ACTION_STOP)
            .putExtra(EXTRA_ID, alertId)
        // Both pending intents use alertId as their request code, so alerts with different ids
        // keep separate intents and FLAG_UPDATE_CURRENT only refreshes the extras of the same
        // alert.
        val stopPi = PendingIntent.getService(
            this, alertId, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // 点通知本身（不在按钮上）：打开 app，并带上通知 payload 与令牌
        val openIntent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("notif_payload", payload ?: "")
            .putExtra("notif_token", ReminderStore.getToken(this))
        val openPi = PendingIntent.getActivity(
            this, alertId, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // When stopped, an empty body gives the fixed auto-stop text and a body such as "Meds"
        // becomes "Meds（已自动停止）"; otherwise the body is used unchanged.
        val contentText = when {
            stopped && body.isEmpty() -> "已自动停止（10 分钟上限）"
            stopped -> "$body（已自动停止）"
            else -> body
        }
        // stopPi serves as the delete intent as well as the button, so swiping away the
        // notification, which setOngoing(false) allows, also stops the ringing.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentIntent(openPi)
            .setDeleteIntent(stopPi)
            .addAction(R.drawable.ic_stat_reminder, "关闭提醒", stopPi)
            .setAutoCancel(false)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // 标记本服务发出的提醒通知，用于判断它是否仍在状态栏中
        builder.addExtras(Bundle().apply {
            // hasActiveNotification checks this extra to tell this service's notification apart
            // from any other notification that has the same id.
            putString(NOTIFICATION_OWNER_MARKER, REMINDER_NOTIFICATION_MARKER)
        })

        if (contentText.isNotEmpty()) builder.setContentText(contentText)

        // 自绘布局（标题、正文、关闭键），文字颜色跟随系统日/夜间；自绘失败降级 BigText。
        var renderMode = "plain"
        try {
            // Picks white or black text from the night-mode bits of the current configuration.
            val nightOn = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            val textColor = if (nightOn) Color.WHITE else Color.BLACK
            val foldedViews = RemoteViews(packageName, R.layout.reminder_notification_folded).apply {
                setTextViewText(R.id.reminder_title, title)
                setTextColor(R.id.reminder_title, textColor)
                setTextViewText(R.id.reminder_body, contentText)
                setTextColor(R.id.reminder_body, textColor)
                setOnClickPendingIntent(R.id.reminder_stop, stopPi)
                // An empty text hides the body view instead of showing it empty.
                if (contentText.isEmpty()) setViewVisibility(R.id.reminder_body, android.view.View.GONE)
            }
            val expandedViews = RemoteViews(packageName, R.layout.reminder_notification_expanded).apply {
                setTextViewText(R.id.reminder_title, title)
                setTextColor(R.id.reminder_title, textColor)
                setTextViewText(R.id.reminder_body, contentText)
                setTextColor(R.id.reminder_body, textColor)
                setOnClickPendingIntent(R.id.reminder_stop, stopPi)
                if (contentText.isEmpty()) setViewVisibility(R.id.reminder_body, android.view.View.GONE)
            }
            // DecoratedCustomViewStyle keeps the system header and actions around the custom
            // views.
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            builder.setCustomContentView(foldedViews)
            builder.setCustomBigContentView(expandedViews)
            renderMode = "custom"
        } catch (e: Exception) {
            AppLog.error("BelleLin", "自绘提醒通知失败，回退系统样式: ${e.message}")
            // renderMode stays "plain" on this path, and that value is what gets recorded.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
        }
        // 自检通知不计入渲染统计
        if (!probe) ReminderDiagStore.recordDiag(this, "notif_view", renderMode)
        builder.setShowWhen(true)
        // The notification itself makes no sound and applies no defaults; the audible and felt
        // output comes only from the MediaPlayer and the Vibrator.
        builder.setSound(null); builder.setTicker(null); builder.setDefaults(0)
        return builder.build()
    }

    private fun hasActiveNotification(id: Int): Boolean {
        // Any error while reading active notifications counts as absent, which makes
        // renotifyFromTask repost.
        return try {
            getNotificationManager().activeNotifications.any {
                it.id == id &&
                    it.notification.extras?.getString(NOTIFICATION_OWNER_MARKER) == REMINDER_NOTIFICATION_MARKER
            }
        } catch (_: Exception) { false }
    }

    private fun getNotificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun createChannel(
        channelId: String,
        channelName: String,
        channelDesc: String,
        playSound: Boolean,
        vibrate: Boolean,
        soundUri: String?,
    ) {
        // Below Android O channels do not exist, so nothing is done there. When playSound is set,
        // a null soundUri falls back to the system default notification sound. Failures are only
        // logged, and the builder still uses the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val manager = getNotificationManager()
            if (manager.getNotificationChannel(channelId) != null) return
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                this.description = channelDesc
                if (playSound) {
                    val uri = soundUri?.let(Uri::parse)
                        ?: Settings.System.DEFAULT_NOTIFICATION_URI
                    setSound(uri, AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                } else setSound(null, null)
                enableVibration(vibrate)
                enableLights(true)
            }
            manager.createNotificationChannel(channel)
        } catch (error: Exception) {
            AppLog.error("BelleLin", "持续提醒渠道创建失败: ${error.message}")
        }
    }

    // ---- 铃声：MediaPlayer 循环播放，拿不到系统默认则不响 ----
    private fun setPlayerAttributes(mp: MediaPlayer) {
        // Alarm usage routes the tone through the alarm stream; if setting it throws, the player
        // keeps its default attributes.
        try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        } catch (_: Exception) {}
    }

    private fun playRingtone(soundUri: String?, playSound: Boolean) {
        // Sound plays only in normal ringer mode, and the check is skipped when no AudioManager is
        // available. With no explicit URI and no default notification URI, the method returns
        // without sound.
        if (!playSound) return
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager != null && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val uriString = soundUri ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)?.toString() ?: return

        val mp = MediaPlayer()
        // The player is stored before setup, so releasePlayer can free it on a later stop or on a
        // failure below.
        player = mp
        try {
            // 优先播放本地副本；没有副本或原文件有持久授权时，再直读原文件
            val candidates = mutableListOf<Pair<String, () -> Unit>>()
            var cached = ReminderTones.findCachedTone(this, uriString)
            if (cached == null) cached = ReminderTones.cacheToneLocally(this, uriString)
            if (cached != null) {
                candidates.add("播放副本" to PlayFileAction(mp, cached))
            }
            if (cached == null || ReminderTones.hasPersistedPermission(this, uriString)) {
                candidates.add("直读原文件" to PlayUriAction(mp, this, uriString))
            }

            var lastErrorMsg = "未知原因"
            var usedLabel = "读取"
            // The first candidate whose data source and prepareAsync call succeed returns. Each
            // failure resets the player to idle so that the next setDataSource is allowed, and
            // errors during asynchronous preparation are not seen here.
            for ((label, open) in candidates) {
                usedLabel = label
                try {
                    setPlayerAttributes(mp)
                    open()
                    startLoopingPlayback(mp)
                    return
                } catch (error: Exception) {
                    lastErrorMsg = error.message ?: error.javaClass.simpleName
                    AppLog.error("BelleLin", "持续提醒铃声「$label」失败: ${error.message}")
                    try { mp.reset() } catch (_: Exception) {}
                }
            }
            // usedLabel names the last candidate tried, which is the one whose error is recorded.
            ReminderDiagStore.recordDiag(this, "tone_fallback", "$uriString|$usedLabel 失败：$lastErrorMsg")
            // Falls back to the default notification tone on the same player. A failure here
            // reaches the outer catch, which releases the player.
            val fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (fallbackUri == null) return
            setPlayerAttributes(mp)
            mp.setDataSource(this, fallbackUri)
            startLoopingPlayback(mp)
        } catch (error: Exception) {
            AppLog.error("BelleLin", "持续提醒播放铃声失败: ${error.message}")
            releasePlayer()
        }
    }

    private fun startLoopingPlayback(mp: MediaPlayer) {
        // prepareAsync returns before the player is ready, so start happens in the prepared
        // callback, and looping repeats the tone until release.
        mp.isLooping = true
        // 返回 true：播放错误视为已处理
        mp.setOnErrorListener { _, _, _ -> true }
        mp.setOnPreparedListener { prepared ->
            try { prepared.start() } catch (_: Exception) {}
        }
        mp.prepareAsync()
    }

    private fun releasePlayer() {
        // Clearing the field before releasing means a second call finds null and does nothing.
        // Each step catches its own error, so release is still attempted if stop throws.
        val mp = player; player = null
        if (mp != null) {
            try { if (mp.isPlaying) mp.stop() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
        }
    }

    companion object {
        private const val ACTION_SHOW = "com.bellelin.app.REMINDER_ALERT_SHOW"
        private const val ACTION_STOP = "com.bellelin.app.REMINDER_ALERT_STOP"
        private const val EXTRA_ID = "alert_id"
        private const val EXTRA_TITLE = "alert_title"
        private const val EXTRA_BODY = "alert_body"
        private const val EXTRA_SOUND_URI = "alert_sound_uri"
        private const val EXTRA_PLAY_SOUND = "alert_play_sound"
        private const val EXTRA_VIBRATE = "alert_vibrate"
        private const val EXTRA_CHANNEL_ID = "alert_channel_id"
        private const val EXTRA_CHANNEL_NAME = "alert_channel_name"
        private const val EXTRA_CHANNEL_DESC = "alert_channel_desc"
        private const val EXTRA_PAYLOAD = "alert_payload"
        private const val EXTRA_PROBE = "alert_probe"
        /**
         * Used as the probe notification id when the probe intent carries no positive id.
         */
        private const val PROBE_ID = 909090
        private const val CHANNEL_PROBE = "bellelin_probe"
        /**
         * 600,000 ms is ten minutes, which matches the limit named in the auto-stopped text.
         */
        private const val MAX_DURATION_MS = 600_000L
        private const val NOTIFICATION_OWNER_MARKER = "yz_alert_marker"
        private const val REMINDER_NOTIFICATION_MARKER = "reminder_alert_v1"

        /**
         * Volatile makes a channel set on one thread visible to reads on the service's main
         * thread.
         */
        @Volatile
        private var engineChannel: MethodChannel? = null

        fun setEngineChannel(channel: MethodChannel?) {
            engineChannel = channel
        }

        fun getEngineChannel(): MethodChannel? = engineChannel

        private val RING_RETRY_DELAYS_MS = longArrayOf(1_200L, 3_000L, 10_000L)

        private val VIBRATE_PATTERN = longArrayOf(0L, 800L, 500L)

        /**
         * Packs every AlertItem field into extras. onStartCommand routes by the stop action and
         * the probe extra, so this intent is handled as a show request, and missing channel extras
         * get defaults in handleShowIntent.
         */
        fun createShowIntent(ctx: Context, e: AlertItem): Intent {
            return Intent(ctx, ReminderAlertService::class.java).apply {
                action = ACTION_SHOW
                putExtra(EXTRA_ID, e.id); putExtra(EXTRA_TITLE, e.title); putExtra(EXTRA_BODY, e.body)
                putExtra(EXTRA_SOUND_URI, e.soundUri); putExtra(EXTRA_PLAY_SOUND, e.playSound)
                putExtra(EXTRA_VIBRATE, e.vibrate)
                putExtra(EXTRA_CHANNEL_ID, e.channelId); putExtra(EXTRA_CHANNEL_NAME, e.channelName)
                putExtra(EXTRA_CHANNEL_DESC, e.channelDesc)
                putExtra(EXTRA_PAYLOAD, e.payload)
            }
        }
    }
}
