/*
 * Holds catalog enrichment settings, checked at construction; an out-of-range value throws
 * IllegalArgumentException.
 */
package br.com.evsavo.ninaplayer.core.catalog

data class CatalogEnrichmentPolicy(
    val audioAnalysisEnabled: Boolean = false,
    val webResearchConfidenceThreshold: Double = 0.72,
    val maxWebQueriesPerTrack: Int = 3,
) {
    init {
        // Passing true always fails, so audio analysis stays off in every instance.
        require(!audioAnalysisEnabled) { "Audio analysis is intentionally disabled for NinaPlayer catalog enrichment" }
        require(webResearchConfidenceThreshold in 0.0..1.0)
        require(maxWebQueriesPerTrack in 0..8)
    }
}
