/*
 * Counts LLM usage change notifications by adding one to the shared Compose long state on each
 * onChange.
 */
package br.com.evsavo.ninaplayer.ui

import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.MutableLongState

class LlmUsageGenerationObserver(
    private val llmUsageGeneration: MutableLongState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        llmUsageGeneration.longValue += 1L
    }
}
