/*
 * Defines storage for playlist candidates: saving and reading them by id or playlist, handing out
 * work under an owner's time-limited lease, and moving candidates between states as resolution and
 * download progress. Each time-dependent method takes nowMillis from the caller rather than
 * reading a clock.
 */
package br.com.evsavo.ninaplayer.core.library

interface PlaylistCandidateRepository {
    fun upsert(candidate: PlaylistCandidate): PlaylistCandidate

    fun get(id: PlaylistCandidateId): PlaylistCandidate?

    fun candidates(playlistId: PlaylistId): List<PlaylistCandidate>

    /**
     * Takes the claimer's name and a lease length in millis and returns null when nothing is
     * handed out; markDownloadQueued, markNeedsReview and retry also take an owner.
     */
    fun claimNext(owner: String, nowMillis: Long, leaseMillis: Long): PlaylistCandidate?

    fun markReadyByDownload(downloadJobId: String, trackId: TrackId, nowMillis: Long): PlaylistCandidate?
    fun remove(id: PlaylistCandidateId, nowMillis: Long): PlaylistCandidate?
    fun reactivate(id: PlaylistCandidateId, nowMillis: Long): PlaylistCandidate?

    fun markDownloadQueued(
        id: PlaylistCandidateId,
        owner: String,
        sourceUrl: String,
        extractorId: String,
        downloadJobId: String,
        nowMillis: Long
    ): PlaylistCandidate?

    fun markDirectRetry(
        id: PlaylistCandidateId,
        sourceUrl: String?,
        extractorId: String?,
        nextAttemptAtMillis: Long,
        error: String,
        nowMillis: Long
    ): PlaylistCandidate?

    fun markNeedsReview(id: PlaylistCandidateId, owner: String, error: String, nowMillis: Long): PlaylistCandidate?

    fun retry(
        id: PlaylistCandidateId,
        owner: String,
        nextAttemptAtMillis: Long,
        error: String,
        nowMillis: Long
    ): PlaylistCandidate?

    fun pendingResolutionCount(): Int

    /**
     * Depends on nowMillis, unlike pendingResolutionCount.
     */
    fun runnableCount(nowMillis: Long): Int

    /**
     * Returns only how many candidates were affected, not which ones.
     */
    fun recoverExpiredLeases(nowMillis: Long): Int
}
