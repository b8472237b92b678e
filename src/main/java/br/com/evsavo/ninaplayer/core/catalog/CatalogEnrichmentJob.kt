/*
 * Immutable record of one track's enrichment work item: its state, the facets to fill, the retry
 * count and schedule, and an optional lease owner and expiry.
 */
package br.com.evsavo.ninaplayer.core.catalog

import br.com.evsavo.ninaplayer.core.library.TrackId

data class CatalogEnrichmentJob(
    val trackId: TrackId,
    val state: CatalogEnrichmentJobState = CatalogEnrichmentJobState.QUEUED,
    val requestedFacets: Set<CatalogFacet> = CatalogFacet.entries.toSet(),
    val allowWebResearch: Boolean = true,
    val attemptCount: Int = 0,
    val nextAttemptAtMillis: Long? = null,
    val leaseOwner: String? = null,
    val leaseUntilMillis: Long? = null,
    val lastError: String? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
