/*
 * Converts a scheduled task to and from org.json objects and to a plain nested map. toJson writes
 * every field, turning steps and history into arrays through their own toJson, so that fromJson
 * can read the result back. fromJson fills any missing key with a default and rebuilds headers,
 * weekdays, steps and history from the JSON. When no steps come through, it turns the top-level
 * url, method, headers and body into a single step. toMap produces the same data as Kotlin maps
 * and lists but leaves out createdAtMs.
 */
package com.bellelin.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一个定时任务。
 * steps 为空时，以顶层的 method/url/headers/body 作为单步请求（兼容旧版单 url 请求）。
 */
data class ScheduledTask(
    val id: Int,
    val name: String,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: String,
    val hour: Int,
    val minute: Int,
    val repeat: String,
    val weekdays: List<Int>,
    val intervalValue: Int,
    val intervalUnit: String,
    val windowEndMinute: Int,
    val enabled: Boolean,
    val onlyCharging: Boolean,
    val wifiOnly: Boolean,
    val okCount: Int,
    val failCount: Int,
    val failStreak: Int,
    val createdAtMs: Long,
    val lastRunMs: Long,
    val lastResult: String,
    val steps: List<TaskStep>,
    val successContains: String,
    val history: List<HistoryEntry>
) {
    /**
     * The top-level url, method, headers and body are written even when steps exist, so fromJson
     * restores them as they were and only uses them as a step when the steps array comes back
     * empty.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("url", url)
        put("method", method)
        put("headers", JSONObject(headers))
        put("body", body)
        put("hour", hour)
        put("minute", minute)
        put("repeat", repeat)
        put("weekdays", JSONArray(weekdays))
        put("intervalValue", intervalValue)
        put("intervalUnit", intervalUnit)
        put("windowEndMinute", windowEndMinute)
        put("enabled", enabled)
        put("onlyCharging", onlyCharging)
        put("wifiOnly", wifiOnly)
        put("okCount", okCount)
        put("failCount", failCount)
        put("failStreak", failStreak)
        put("steps", JSONArray().apply { steps.forEach { put(it.toJson()) } })
        put("successContains", successContains)
        put("history", JSONArray().apply { history.forEach { put(it.toJson()) } })
        put("createdAtMs", createdAtMs)
        put("lastRunMs", lastRunMs)
        put("lastResult", lastResult)
    }

    companion object {
        /**
         * Returns null both for a null object and for any exception during parsing, so a caller
         * cannot tell a missing task from a malformed one.
         */
        fun fromJson(o: JSONObject?): ScheduledTask? {
            if (o == null) return null
            return try {
                val headersMap = HashMap<String, String>()
                val h = o.optJSONObject("headers")
                if (h != null) {
                    val keys = h.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        // Every key in the headers object is copied, with its value read through
                        // optString.
                        headersMap[k] = h.optString(k, "")
                    }
                }
                val weekdaysList = ArrayList<Int>()
                val wd = o.optJSONArray("weekdays")
                // optInt gives 0 for an entry that is not a number, so a bad weekday entry becomes
                // 0 instead of being dropped.
                if (wd != null) for (i in 0 until wd.length()) weekdaysList.add(wd.optInt(i))

                var stepsList = ArrayList<TaskStep>()
                val stepsArray = o.optJSONArray("steps")
                if (stepsArray != null) {
                    for (i in 0 until stepsArray.length()) {
                        // Entries that are not objects, or that TaskStep.fromJson turns into null,
                        // are skipped; the remaining steps keep their order.
                        TaskStep.fromJson(stepsArray.optJSONObject(i))?.let { stepsList.add(it) }
                    }
                }

                // 兼容旧版单 url 请求：无步骤列表时以顶层内嵌字段作为一步
                val topUrl = o.optString("url", "")
                if (stepsList.isEmpty() && topUrl.isNotEmpty()) {
                    stepsList = ArrayList(listOf(
                        TaskStep(
                            method = o.optString("method", "GET"),
                            url = topUrl,
                            headers = headersMap,
                            body = o.optString("body", "")
                        )
                    ))
                }

                val historyList = ArrayList<HistoryEntry>()
                val historyArray = o.optJSONArray("history")
                if (historyArray != null) {
                    for (i in 0 until historyArray.length()) {
                        // As with steps, invalid history entries are skipped and the valid ones
                        // keep their order.
                        HistoryEntry.fromJson(historyArray.optJSONObject(i))?.let { historyList.add(it) }
                    }
                }

                // With no keys present, this yields id 0, "未命名任务", 09:00, "daily", disabled, an
                // interval of 0 minutes, and zeroed counters and timestamps.
                ScheduledTask(
                    id = o.optInt("id", 0),
                    name = o.optString("name", "未命名任务"),
                    url = topUrl,
                    method = o.optString("method", "GET"),
                    headers = headersMap,
                    body = o.optString("body", ""),
                    hour = o.optInt("hour", 9),
                    minute = o.optInt("minute", 0),
                    repeat = o.optString("repeat", "daily"),
                    weekdays = weekdaysList,
                    intervalValue = o.optInt("intervalValue", 0),
                    intervalUnit = o.optString("intervalUnit", "minute"),
                    windowEndMinute = o.optInt("windowEndMinute", 0),
                    enabled = o.optBoolean("enabled", false),
                    onlyCharging = o.optBoolean("onlyCharging", false),
                    wifiOnly = o.optBoolean("wifiOnly", false),
                    okCount = o.optInt("okCount", 0),
                    failCount = o.optInt("failCount", 0),
                    failStreak = o.optInt("failStreak", 0),
                    createdAtMs = o.optLong("createdAtMs", 0L),
                    lastRunMs = o.optLong("lastRunMs", 0L),
                    lastResult = o.optString("lastResult", ""),
                    steps = stepsList,
                    successContains = o.optString("successContains", ""),
                    history = historyList
                )
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Steps and history become lists of maps through their own toMap, while headers and
         * weekdays go in as the task holds them; createdAtMs has no key here, unlike in toJson.
         */
        fun toMap(t: ScheduledTask): Map<String, Any> = mapOf(
            "id" to t.id,
            "name" to t.name,
            "url" to t.url,
            "method" to t.method,
            "headers" to t.headers,
            "body" to t.body,
            "hour" to t.hour,
            "minute" to t.minute,
            "repeat" to t.repeat,
            "weekdays" to t.weekdays,
            "intervalValue" to t.intervalValue,
            "intervalUnit" to t.intervalUnit,
            "windowEndMinute" to t.windowEndMinute,
            "enabled" to t.enabled,
            "onlyCharging" to t.onlyCharging,
            "wifiOnly" to t.wifiOnly,
            "okCount" to t.okCount,
            "failCount" to t.failCount,
            "failStreak" to t.failStreak,
            "lastRunMs" to t.lastRunMs,
            "lastResult" to t.lastResult,
            "steps" to t.steps.map { it.toMap() },
            "successContains" to t.successContains,
            "history" to t.history.map { it.toMap() }
        )
    }
}
