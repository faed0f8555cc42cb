/*
 * Checks that ScheduledTask reads steps and history from JSON, writes them back to an equal task,
 * and turns them into maps. A task with a top-level url loads as one step. A step without a url is
 * dropped while the rest of the task still loads.
 */
package com.bellelin.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduledTaskTest {
    @Test
    fun taskWithStepsAndHistoryRoundTrips() {
        val task = ScheduledTask.fromJson(JSONObject("""{"id":3,"name":"Ping","enabled":true,
            "steps":[{"method":"POST","url":"https://a/1","headers":{"X":"1"},"body":"b"},{"url":"https://a/2"}],
            "history":[{"runMs":5,"ok":true,"result":"200"}]}"""))!!
        // The second step has no method and reads as GET.
        assertEquals(listOf("POST", "GET"), task.steps.map { it.method })
        assertEquals(task, ScheduledTask.fromJson(task.toJson()))
        // runMs stays a Long in the map, hence 5L.
        assertEquals(listOf(mapOf("runMs" to 5L, "ok" to true, "result" to "200")), ScheduledTask.toMap(task)["history"])
    }

    @Test
    fun oldSingleUrlTaskBecomesOneStep() {
        val task = ScheduledTask.fromJson(JSONObject(
            """{"url":"https://a/old","method":"PUT","headers":{"K":"v"},"body":"x"}"""))!!
        // The top-level url, method, headers and body become that single step.
        assertEquals(listOf(TaskStep("PUT", "https://a/old", mapOf("K" to "v"), "x")), task.steps)
    }

    @Test
    fun stepWithoutUrlIsSkippedWhileTaskLoads() {
        val task = ScheduledTask.fromJson(JSONObject(
            """{"name":"Two","steps":[{"method":"GET"},{"url":"https://a/ok"}]}"""))!!
        assertEquals("Two", task.name)
        // TaskStep.fromJson returns null for the first step, and the task keeps only the step that
        // has a url.
        assertEquals(listOf("https://a/ok"), task.steps.map { it.url })
    }
}
