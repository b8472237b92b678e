/*
 * Lets a Compose DisposableEffect return this object, so the given ContentObserver is unregistered
 * from the context's content resolver on dispose.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult

class DownloadObserverDisposable(
    private val context: Context,
    private val observer: ContentObserver
) : DisposableEffectResult {
    override fun dispose() {
        context.contentResolver.unregisterContentObserver(observer)
    }
}
