/*
 * When invoked, sets the given MediaPlayer's data source to a parsed URI string, using the service
 * as the context that resolves it.
 */
package com.bellelin.app

import android.media.MediaPlayer
import android.net.Uri

class PlayUriAction(private val mp: MediaPlayer, private val svc: ReminderAlertService, private val uri: String) : () -> Unit {
    override fun invoke() {
        mp.setDataSource(svc, Uri.parse(uri))
    }
}
