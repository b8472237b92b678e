package br.com.evsavo.ninaplayer.agent

import android.content.Context
import android.net.Uri

object LlmUsageChangeSignal {
    val URI: Uri = Uri.parse("content://br.com.evsavo.ninaplayer.internal/llm-usage-changed")

    fun notify(context: Context) {
        // Observers registered on this URI are told; nothing is stored.
        context.contentResolver.notifyChange(URI, null)
    }
}
