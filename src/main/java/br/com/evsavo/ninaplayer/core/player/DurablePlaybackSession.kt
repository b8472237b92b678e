/*
 * Pairs an optional queue with optional state; currentIndex finds the current item's queue
 * position, defaulting to 0.
 */
package br.com.evsavo.ninaplayer.core.player

data class DurablePlaybackSession(
    val queue: PlaybackQueue?,
    val state: PlaybackState?,
) {
    fun currentIndex(): Int {
        val currentItemId = state?.currentItemId ?: return 0
        return queue?.items?.indexOfFirst { it.id == currentItemId }
            ?.takeIf { it >= 0 }
            ?: 0
    }
}
