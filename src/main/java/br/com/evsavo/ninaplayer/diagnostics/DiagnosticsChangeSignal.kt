/*
 * Sends a content-change notification on a fixed URI so that observers registered on it learn
 * diagnostics changed.
 */
package br.com.evsavo.ninaplayer.diagnostics

import android.content.Context
import android.net.Uri

object DiagnosticsChangeSignal {
    val URI: Uri = Uri.parse("content://br.com.evsavo.ninaplayer.internal/diagnostics-changed")

    fun notify(context: Context) {
        context.contentResolver.notifyChange(URI, null)
    }
}
