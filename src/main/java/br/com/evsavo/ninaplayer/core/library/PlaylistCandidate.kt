/*
 * Describes one wanted playlist song by artist and title, plus the fields tracking its resolution
 * to a track: state, source, download job, retries, lease and timestamps.
 */
package br.com.evsavo.ninaplayer.core.library

data class PlaylistCandidate(
    val id: PlaylistCandidateId,
    val playlistId: PlaylistId,
    val artist: String,
    val title: String,
    val reason: String? = null,
    val desiredPosition: Int? = null,
    val state: PlaylistCandidateState = PlaylistCandidateState.NEEDS_RESOLUTION,
    val sourceUrl: String? = null,
    val extractorId: String? = null,
    val downloadJobId: String? = null,
    val resolvedTrackId: TrackId? = null,
    val attemptCount: Int = 0,
    val nextAttemptAtEpochMillis: Long? = null,
    val leaseOwner: String? = null,
    val leaseUntilEpochMillis: Long? = null,
    val lastError: String? = null,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and toString, and copy()
     * recomputes it from the new artist and title.
     */
    val identityHint: CanonicalTrackIdentity = CanonicalTrackIdentity.fromMetadata(artist, title, null)
}
