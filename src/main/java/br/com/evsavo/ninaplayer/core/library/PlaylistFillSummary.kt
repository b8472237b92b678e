/*
 * Holds a playlist's track counts and derives from them whether it can play locally and whether it
 * is complete.
 */
package br.com.evsavo.ninaplayer.core.library

data class PlaylistFillSummary(
    val playlistId: PlaylistId,
    val playableLocalCount: Int,
    val pendingRemoteCount: Int,
    val targetTrackCount: Int?,
    val needsReviewCount: Int = 0,
) {
    val isLocallyPlayable: Boolean
        get() = playableLocalCount > 0

    /**
     * With no target, only zero pending and zero needs-review count; with target 10, ten local
     * tracks and nothing pending or flagged make it complete.
     */
    val isComplete: Boolean
        get() = targetTrackCount
            ?.let { target -> playableLocalCount >= target && pendingRemoteCount == 0 && needsReviewCount == 0 }
            ?: (pendingRemoteCount == 0 && needsReviewCount == 0)
}
