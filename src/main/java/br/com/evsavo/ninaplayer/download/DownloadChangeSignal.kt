package br.com.evsavo.ninaplayer.download

import android.content.Context
import android.net.Uri

object DownloadChangeSignal {
    val URI: Uri = Uri.parse("content://br.com.evsavo.ninaplayer.internal/downloads-changed")

    fun notify(context: Context) {
        // Observers registered on this URI are told; nothing is stored.
        context.contentResolver.notifyChange(URI, null)
    }
}
