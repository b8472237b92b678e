/*
 * Defines storage for catalog profiles and for a per-track enrichment job queue, where each
 * claimed job is held by an owner under a time-limited lease.
 */
package br.com.evsavo.ninaplayer.core.catalog

import br.com.evsavo.ninaplayer.core.library.TrackId

interface CatalogRepository {
    fun profile(trackId: TrackId): CatalogTrackProfile?
    fun profiles(trackIds: Collection<TrackId>): Map<TrackId, CatalogTrackProfile>
    /**
     * Both the enrichment and correction writes take a timestamp and return the resulting profile.
     */
    fun persistEnrichment(
        result: CatalogEnrichmentResult,
        atMillis: Long,
    ): CatalogTrackProfile

    fun applyCorrection(
        correction: CatalogCorrection,
        atMillis: Long,
    ): CatalogTrackProfile

    /**
     * By default every facet is requested and web research is allowed. Because nowMillis comes
     * after the defaulted parameters, callers who rely on the defaults must pass it by name.
     */
    fun enqueue(
        trackId: TrackId,
        requestedFacets: Set<CatalogFacet> = CatalogFacet.entries.toSet(),
        allowWebResearch: Boolean = true,
        nowMillis: Long,
    ): CatalogEnrichmentJob

    fun job(trackId: TrackId): CatalogEnrichmentJob?

    fun claimNext(
        owner: String,
        nowMillis: Long,
        leaseMillis: Long,
    ): CatalogEnrichmentJob?

    fun complete(trackId: TrackId, owner: String, nowMillis: Long)

    fun retry(
        trackId: TrackId,
        owner: String,
        nowMillis: Long,
        nextAttemptAtMillis: Long,
        error: String,
    )

    fun waitForProvider(trackId: TrackId, owner: String, nowMillis: Long, error: String)

    fun resumeWaitingForProvider(nowMillis: Long): Int

    fun recoverExpiredLeases(nowMillis: Long): Int

    fun runnableCount(nowMillis: Long): Int

    fun pendingCount(): Int

    fun retryCount(): Int
}
