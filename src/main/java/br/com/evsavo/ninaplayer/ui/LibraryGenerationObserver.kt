/*
 * Counts library change notifications: each onChange adds one to the shared Compose long state,
 * regardless of selfChange.
 */
package br.com.evsavo.ninaplayer.ui

import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.MutableLongState

class LibraryGenerationObserver(
    private val libraryGeneration: MutableLongState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        libraryGeneration.longValue += 1L
    }
}
