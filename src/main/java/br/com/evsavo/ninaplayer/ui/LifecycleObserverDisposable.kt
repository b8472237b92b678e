/*
 * Lets a Compose DisposableEffect return this object, so the given observer is removed from the
 * owner's lifecycle when the effect is disposed.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
