package br.com.evsavo.ninaplayer.core.player

object PlaybackQueueGrowth {
    // Number of tracks appended to the end of the same queue, or null if the target is not a pure extension.
    fun appendedTrackCount(
        current: PlaybackQueue,
        target: PlaybackQueue,
    ): Int? {
        // Different queue id or source playlist never counts as growth, whatever the items are.
        if (current.id != target.id || current.sourcePlaylistId != target.sourcePlaylistId) return null
        val currentIds = current.items.sortedBy { it.position }.map { it.trackId }
        val targetIds = target.items.sortedBy { it.position }.map { it.trackId }
        // An equal or shorter target yields null, never 0.
        if (targetIds.size <= currentIds.size) return null
        // Compares by position order. Example: current [a,b,c], target [a,b,c,d,e] gives 2.
        if (targetIds.take(currentIds.size) != currentIds) return null
        return targetIds.size - currentIds.size
    }
}
