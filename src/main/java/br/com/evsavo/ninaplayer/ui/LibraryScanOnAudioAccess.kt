/*
 * Starts a library scan only when audio access is granted; otherwise the call does nothing.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import br.com.evsavo.ninaplayer.library.LibraryScanWorker

internal suspend fun kickLibraryScanOnAudioAccess(
    context: Context,
    hasAudioAccess: MutableState<Boolean>,
) {
    if (hasAudioAccess.value) {
        LibraryScanWorker.kick(context)
    }
}
