/*
 * Sends image warnings to Android's log under the ImageCompress tag.
 */
package logging

import android.util.Log

object ImageLog {
    fun warn(message: String) {
        Log.w("ImageCompress", message)
    }
}
