/*
 * Gives each tone URI one fixed file under the app's files directory. cacheToneLocally fills that
 * file through the content resolver and findCachedTone returns it once it has content.
 * hasPersistedPermission checks whether the app still holds a lasting read grant for the original
 * URI.
 */
package app.reminder

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * 铃声本地副本：原文件的读取授权可能失效，副本放在应用自己的存储里。
 */
object ReminderTones {
    /**
     * The name is the hex form of the URI's hashCode, so the same URI always maps to the same file
     * and a new copy overwrites the old one.
     */
    private fun toneFile(ctx: Context, uri: String) =
        File(File(ctx.filesDir, "tones"), Integer.toHexString(uri.hashCode()))

    fun findCachedTone(ctx: Context, uri: String): File? =
        toneFile(ctx, uri).takeIf { it.length() > 0 }

    /** Copies the tone through the content resolver; null when it cannot be read. */
    fun cacheToneLocally(ctx: Context, uri: String): File? {
        val file = toneFile(ctx, uri)
        return try {
            file.parentFile?.mkdirs()
            val input = ctx.contentResolver.openInputStream(Uri.parse(uri)) ?: return null
            input.use { src -> file.outputStream().use { src.copyTo(it) } }
            // An empty copy is treated as a failure, the same rule findCachedTone applies.
            file.takeIf { it.length() > 0 }
        } catch (e: Exception) {
            AppLog.error("BelleLin", "铃声副本失败: ${e.message}")
            // Deletes whatever part was written, so a failed copy leaves no file behind.
            file.delete()
            null
        }
    }

    fun hasPersistedPermission(ctx: Context, uri: String): Boolean {
        val target = Uri.parse(uri)
        return ctx.contentResolver.persistedUriPermissions.any { it.uri == target && it.isReadPermission }
    }
}
