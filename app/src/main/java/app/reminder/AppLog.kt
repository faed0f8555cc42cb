/*
 * Sends error lines to Android's log under a tag the caller gives.
 */
package app.reminder

import android.util.Log

object AppLog {
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
