/*
 * Lets a Compose DisposableEffect close the share engine client when the effect is disposed.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import br.com.evsavo.ninaplayer.share.ShareEngineClient

class ShareClientDisposable(private val client: ShareEngineClient) : DisposableEffectResult {
    override fun dispose() = client.close()
}
