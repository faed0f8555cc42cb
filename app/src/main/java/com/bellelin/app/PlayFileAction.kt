/*
 * Sets the given MediaPlayer's data source to a local file's absolute path when invoked.
 */
package com.bellelin.app

import android.media.MediaPlayer
import java.io.File

class PlayFileAction(private val mp: MediaPlayer, private val file: File) : () -> Unit {
    override fun invoke() {
        mp.setDataSource(file.absolutePath)
    }
}
