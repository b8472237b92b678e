package br.com.evsavo.ninaplayer.player

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import br.com.evsavo.ninaplayer.core.player.PlaybackQueue

class PlayerConnection(
    val state: PlayerUiState,
    private val controller: MediaController?,
) {
    fun playPause() {
        val current = controller ?: return
        // Pauses whenever playWhenReady is set, even while buffering, so a tap during buffering
        // stops playback instead of calling play again.
        if (current.isPlaying || current.playWhenReady) current.pause() else current.play()
    }

    fun previous() {
        controller?.seekToPreviousMediaItem()
    }

    fun next() {
        controller?.seekToNextMediaItem()
    }

    fun seekTo(positionMs: Long) {
        controller?.seekTo(positionMs.coerceAtLeast(0L))
    }

    fun seekToIndex(index: Int) {
        val current = controller ?: return
        // An index outside the queue is ignored and playback is not started.
        if (index !in 0 until current.mediaItemCount) return
        current.seekToDefaultPosition(index)
        current.play()
    }

    fun cycleRepeatMode() {
        val current = controller ?: return
        current.repeatMode = when (current.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ONE
            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
    }

    fun toggleShuffle() {
        val current = controller ?: return
        current.shuffleModeEnabled = !current.shuffleModeEnabled
    }

    fun removeTrack(trackId: String) {
        val current = controller ?: return
        val indexes = (0 until current.mediaItemCount)
            .filter { index ->
                current.getMediaItemAt(index).mediaMetadata.extras
                    ?.getString("ninaplayer.track_id") == trackId
            }
            .asReversed()
        // Items are removed from the highest index down, so each removal leaves the lower indexes
        // still to be removed unchanged.
        indexes.forEach { current.removeMediaItem(it) }
        // An emptied queue stops the player.
        if (current.mediaItemCount == 0) current.stop()
    }

    fun playQueue(queue: PlaybackQueue, autoPlay: Boolean = true) {
        val current = controller ?: return
        val items = toMediaItems(queue)
        // An empty queue leaves the player's current items as they are.
        if (items.isEmpty()) return
        current.setMediaItems(items, 0, 0L)
        current.prepare()
        if (autoPlay) current.play() else current.pause()
    }

    fun enqueueQueue(queue: PlaybackQueue): Int {
        val current = controller ?: return 0
        val items = toMediaItems(queue)
        if (items.isEmpty()) return 0
        current.addMediaItems(items)
        return items.size
    }

    /**
     * Appends only queue items that were added after the active queue snapshot.
     *
     * The items already in the controller and the current position are left untouched.
     */
    fun appendProgressive(queue: PlaybackQueue): Boolean {
        val current = controller ?: return false
        val sourcePlaylistId = queue.sourcePlaylistId ?: return false
        val activePlaylistId = current.currentMediaItem?.mediaMetadata?.extras
            ?.getString("ninaplayer.playlist_id")
        // Applies only while the playing item came from the same playlist.
        if (activePlaylistId != sourcePlaylistId.value || current.mediaItemCount == 0) return false
        val existingIds = (0 until current.mediaItemCount).mapNotNull { index ->
            current.getMediaItemAt(index).mediaMetadata.extras?.getString("ninaplayer.track_id")
        }
        // If any item has no track id, the queues can't be compared.
        if (existingIds.size != current.mediaItemCount) return false
        val targetIds = queue.items.sortedBy { it.position }.map { it.trackId.value }
        // An unchanged queue counts as success and adds nothing.
        if (targetIds == existingIds) return true
        // The player's items must be a strict prefix of the target. [a,b,c] can grow to [a,b,c,d],
        // but [a,c,b,d] or a shorter list returns false.
        if (targetIds.size <= existingIds.size || targetIds.take(existingIds.size) != existingIds) {
            return false
        }
        val additions = toMediaItems(queue).drop(existingIds.size)
        if (additions.isEmpty()) return false
        current.addMediaItems(additions)
        return true
    }
}
