/*
 * Carries one reminder between the Dart side, storage and the alarm path as JSON object text.
 * MainActivity builds it from the scheduleReminder argument with fromJson and hands it to
 * ReminderStore to save and schedule. ReminderAlertReceiver copies it with a new time for each
 * later round. The two methods match key for key, so an item written by toJson reads back equal.
 */
package app.reminder

import org.json.JSONObject

/**
 * 一条持续提醒。rule 为空表示一次性；其余可空字段为空时由提醒服务取默认值。
 */
data class AlertItem(
    val id: Int,
    val time: Long,
    val rule: String?,
    val title: String?,
    val body: String?,
    val soundUri: String?,
    val playSound: Boolean,
    val vibrate: Boolean,
    val channelId: String?,
    val channelName: String?,
    val channelDesc: String?,
    val payload: String?
) {
    /** Null fields are left out, and fromJson reads a missing key as null. */
    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("time", time)
        put("rule", rule)
        put("title", title)
        put("body", body)
        put("soundUri", soundUri)
        put("playSound", playSound)
        put("vibrate", vibrate)
        put("channelId", channelId)
        put("channelName", channelName)
        put("channelDesc", channelDesc)
        put("payload", payload)
    }.toString()

    companion object {
        /** Returns null when the text is not a JSON object with a numeric id and time. */
        fun fromJson(s: String): AlertItem? {
            // Any exception ends as null, whether from bad JSON text or from a missing or
            // non-numeric id or time, and MainActivity answers that null with bad_reminder.
            return try {
                val o = JSONObject(s)
                // optString would turn a JSON null into the text "null".
                fun str(k: String): String? = if (o.isNull(k)) null else o.optString(k)
                AlertItem(
                    id = o.getInt("id"),
                    time = o.getLong("time"),
                    rule = str("rule"),
                    title = str("title"),
                    body = str("body"),
                    soundUri = str("soundUri"),
                    playSound = o.optBoolean("playSound", true),
                    vibrate = o.optBoolean("vibrate", true),
                    channelId = str("channelId"),
                    channelName = str("channelName"),
                    channelDesc = str("channelDesc"),
                    payload = str("payload")
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
