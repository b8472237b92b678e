/*
 * Counts catalog change notifications in a Compose long state: each onChange adds one, whether or
 * not the change was self-caused.
 */
package br.com.evsavo.ninaplayer.ui

import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.MutableLongState

class CatalogGenerationObserver(
    private val catalogGeneration: MutableLongState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        catalogGeneration.longValue += 1L
    }
}
