/*
 * Lists a candidate's lifecycle states; new candidates default to NEEDS_RESOLUTION.
 */
package br.com.evsavo.ninaplayer.core.library

enum class PlaylistCandidateState {
    DEFERRED,
    NEEDS_RESOLUTION,
    RESOLVING,
    DOWNLOAD_QUEUED,
    READY,
    NEEDS_REVIEW,
    RETRY,
    FAILED,
    REMOVED
}
