/*
 * Records one run of a scheduled task and converts it to a JSON object and to a map for the
 * channel.
 */
package com.bellelin.app

import org.json.JSONObject

/**
 * 定时任务的一次运行记录：运行时间、是否成功、结果文字。
 */
data class HistoryEntry(
    val runMs: Long,
    val ok: Boolean,
    val result: String
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("runMs", runMs)
        put("ok", ok)
        put("result", result)
    }

    fun toMap(): Map<String, Any> = mapOf(
        "runMs" to runMs,
        "ok" to ok,
        "result" to result
    )

    companion object {
        // Missing fields become 0, false and an empty string, so any object, even {}, gives an
        // entry, and only a null object gives null.
        fun fromJson(o: JSONObject?): HistoryEntry? {
            if (o == null) return null
            return HistoryEntry(
                runMs = o.optLong("runMs", 0L),
                ok = o.optBoolean("ok", false),
                result = o.optString("result", "")
            )
        }
    }
}
