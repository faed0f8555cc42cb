/*
 * Keeps diagnostic strings in a private preferences file, one value per key with each write
 * replacing the last, and hands the whole file back as a map.
 */
package app.reminder

import android.content.Context

/**
 * 提醒诊断：每个键只保留最新一次的值，供 Dart 侧 getDiag 读取。
 */
object ReminderDiagStore {
    private const val PREFS = "reminder_diag"

    fun recordDiag(ctx: Context, key: String, value: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun readDiag(ctx: Context): Map<String, Any?> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.toMap()
}
