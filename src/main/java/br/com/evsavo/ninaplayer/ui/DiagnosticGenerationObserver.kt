/*
 * Counts diagnostic change notifications in a Compose long state, adding one on each onChange
 * delivered through the given handler.
 */
package br.com.evsavo.ninaplayer.ui

import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.MutableLongState

class DiagnosticGenerationObserver(
    private val diagnosticGeneration: MutableLongState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        diagnosticGeneration.longValue += 1L
    }
}
