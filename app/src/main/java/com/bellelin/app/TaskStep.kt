/*
 * Describes one HTTP request of a scheduled task and converts it to a JSON object and to a map for
 * the channel, with fromJson reading back what toJson writes.
 */
package com.bellelin.app

import org.json.JSONObject

/**
 * 定时任务中的一步请求。
 */
data class TaskStep(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: String
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("method", method)
        put("url", url)
        put("headers", JSONObject(headers))
        put("body", body)
    }

    fun toMap(): Map<String, Any> = mapOf(
        "method" to method,
        "url" to url,
        "headers" to headers,
        "body" to body
    )

    companion object {
        /** Returns null for no object, or for a step without a url, which cannot run. */
        fun fromJson(o: JSONObject?): TaskStep? {
            if (o == null) return null
            val url = o.optString("url", "")
            if (url.isEmpty()) return null
            val headersMap = HashMap<String, String>()
            // Header values are read with optString, so a number or boolean becomes its text. A
            // headers value that is not an object gives an empty map.
            o.optJSONObject("headers")?.let { h -> h.keys().forEach { headersMap[it] = h.optString(it, "") } }
            return TaskStep(
                method = o.optString("method", "GET"),
                url = url,
                headers = headersMap,
                body = o.optString("body", "")
            )
        }
    }
}
