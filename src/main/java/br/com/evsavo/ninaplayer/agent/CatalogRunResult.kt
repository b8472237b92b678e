/*
 * Closed set of outcomes for one catalog run, so a when over it must handle every case.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.library.TrackId

sealed interface CatalogRunResult {
    data class Enriched(
        val trackId: TrackId,
        val usedWeb: Boolean,
        val suggestedPrompts: List<String>
    ) : CatalogRunResult
    data class WaitingForProvider(val trackId: TrackId) : CatalogRunResult
    data class RetryScheduled(val trackId: TrackId) : CatalogRunResult
    /**
     * Carries no track, unlike the other outcomes.
     */
    data object NoWork : CatalogRunResult
}
