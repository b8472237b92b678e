/*
 * Maps a playlist content preference and a media classification to one decision about a candidate,
 * with no shared state. The kind checks run first and win over any preference, so only
 * collection-like or unknown kinds reach the preference branch.
 */
package br.com.evsavo.ninaplayer.core.agent

object ContentResolutionPolicy {
    fun decide(
        preference: PlaylistContentPreference,
        classification: MediaContentClassification,
    ): MediaCandidateDecision {
        // Spoken audio is skipped under every preference, before the preference is read.
        if (classification.kind == MediaContentKind.SPOKEN_AUDIO) {
            return MediaCandidateDecision.SKIP_NON_MUSIC
        }
        if (classification.kind == MediaContentKind.INDIVIDUAL_TRACK) {
            return MediaCandidateDecision.ACCEPT_SINGLE_TRACK
        }

        return when (preference) {
            PlaylistContentPreference.PREFER_INDIVIDUAL_TRACKS -> when (classification.collectionHandling) {
                CollectionHandling.SPLIT_WHEN_CHAPTERS_RELIABLE -> MediaCandidateDecision.SPLIT_INTO_TRACKS
                CollectionHandling.KEEP_AS_ONE -> MediaCandidateDecision.SEARCH_INDIVIDUAL_ALTERNATIVE
                // Only an undetermined kind asks the user here; for example, a FULL_ALBUM with
                // ASK_USER handling searches for an individual alternative instead.
                CollectionHandling.ASK_USER -> if (classification.kind == MediaContentKind.UNKNOWN) {
                    MediaCandidateDecision.ASK_USER
                } else {
                    MediaCandidateDecision.SEARCH_INDIVIDUAL_ALTERNATIVE
                }
            }
            PlaylistContentPreference.ALLOW_COLLECTIONS -> when (classification.collectionHandling) {
                // Even reliable chapters lead to asking rather than splitting when collections are
                // allowed.
                CollectionHandling.SPLIT_WHEN_CHAPTERS_RELIABLE -> MediaCandidateDecision.ASK_USER
                CollectionHandling.KEEP_AS_ONE -> MediaCandidateDecision.KEEP_COLLECTION
                CollectionHandling.ASK_USER -> MediaCandidateDecision.ASK_USER
            }
            // This branch goes by kind alone and ignores collectionHandling.
            PlaylistContentPreference.PREFER_CONTINUOUS_COLLECTIONS -> when (classification.kind) {
                MediaContentKind.COLLECTION,
                MediaContentKind.CONTINUOUS_MIX,
                MediaContentKind.FULL_ALBUM,
                MediaContentKind.LIVE_SET,
                MediaContentKind.RECORDED_STREAM -> MediaCandidateDecision.KEEP_COLLECTION
                MediaContentKind.UNKNOWN -> MediaCandidateDecision.ASK_USER
                else -> MediaCandidateDecision.ACCEPT_SINGLE_TRACK
            }
        }
    }
}
