/*
 * Connects the UI to PlayerService through a Media3 MediaController and turns the controller's
 * state into a PlayerUiState on each recomposition. rememberPlayerConnection builds the controller
 * asynchronously, counts player events to force recomposition, and polls the play position.
 * PlayerConnection wraps the controller, which may be null, with commands. toMediaItems writes
 * queue, track and playlist ids into each item's metadata extras. removeTrack, appendProgressive
 * and the UI state read those extras back, so the key strings must stay the same everywhere.
 */
package br.com.evsavo.ninaplayer.player

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import br.com.evsavo.ninaplayer.core.player.PlaybackQueue
import br.com.evsavo.ninaplayer.download.SqliteDownloadRepository
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Holds one snapshot of UI state together with the controller that was current at that
 * recomposition. Every command does nothing while the controller is null.
 */
class PlayerConnection(
    val state: PlayerUiState,
    private val controller: MediaController?,
) {
    fun playPause() {
        val current = controller ?: return
        // playWhenReady counts as playing, so a player that is still buffering gets paused instead
        // of sent play again.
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
        // Out-of-range indexes are ignored rather than passed on to the controller.
        if (index !in 0 until current.mediaItemCount) return
        current.seekToDefaultPosition(index)
        current.play()
    }

    fun cycleRepeatMode() {
        val current = controller ?: return
        // The cycle is OFF → ONE → ALL → OFF. Any other value resets to OFF.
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
        // Matching indexes are reversed so that removing a later item cannot shift an earlier
        // match. For matches at 1 and 3, item 3 is removed first, then item 1.
        val indexes = (0 until current.mediaItemCount)
            .filter { index ->
                current.getMediaItemAt(index).mediaMetadata.extras
                    ?.getString("ninaplayer.track_id") == trackId
            }
            .asReversed()
        indexes.forEach { current.removeMediaItem(it) }
        // If every item was removed, the player is stopped rather than left idle on an empty list.
        if (current.mediaItemCount == 0) current.stop()
    }

    fun playQueue(queue: PlaybackQueue, autoPlay: Boolean = true) {
        val current = controller ?: return
        val items = queue.toMediaItems()
        if (items.isEmpty()) return
        // Replaces the whole list and starts from the first item at 0 ms.
        current.setMediaItems(items, 0, 0L)
        current.prepare()
        if (autoPlay) current.play() else current.pause()
    }

    /**
     * Returns how many items were appended, or 0 when not connected or the queue is empty.
     */
    fun enqueueQueue(queue: PlaybackQueue): Int {
        val current = controller ?: return 0
        val items = queue.toMediaItems()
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
        // Only a controller whose current item came from the same source playlist can be extended.
        if (activePlaylistId != sourcePlaylistId.value || current.mediaItemCount == 0) return false
        val existingIds = (0 until current.mediaItemCount).mapNotNull { index ->
            current.getMediaItemAt(index).mediaMetadata.extras?.getString("ninaplayer.track_id")
        }
        // Every item must carry a track id, or the prefix comparison below would line up the wrong
        // positions.
        if (existingIds.size != current.mediaItemCount) return false
        // Sorted by position, the same order toMediaItems uses, so index i here matches item i
        // there.
        val targetIds = queue.items.sortedBy { it.position }.map { it.trackId.value }
        if (targetIds == existingIds) return true
        // The new list must be strictly longer and start with exactly the current ids. Existing
        // [a,b] with target [a,b,c] appends c; target [b,a,c] returns false.
        if (targetIds.size <= existingIds.size || targetIds.take(existingIds.size) != existingIds) {
            return false
        }
        val additions = queue.toMediaItems().drop(existingIds.size)
        if (additions.isEmpty()) return false
        current.addMediaItems(additions)
        return true
    }
}

@Composable
fun rememberPlayerConnection(): PlayerConnection {
    val context = LocalContext.current
    // These holders survive recomposition. The controller starts null until the async build
    // finishes.
    val controller = remember { mutableStateOf<MediaController?>(null) }
    val changeTick = remember { mutableIntStateOf(0) }
    val positionMs = remember { mutableLongStateOf(0L) }

    // Keyed on context, so a new context releases the old connection and builds a new one.
    DisposableEffect(context) {
        val token = SessionToken(context, ComponentName(context, PlayerService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Any batch of player events bumps the counter. The read below then makes this
                // composable recompose and read fresh controller values.
                changeTick.intValue += 1
            }
        }
        // The callback is posted to the main looper, so the controller is stored and the listener
        // attached on the main thread. A failed connection is swallowed by runCatching, which
        // leaves controller null and connected false.
        future.addListener({
            runCatching { future.get() }
                .onSuccess {
                    it.addListener(listener)
                    controller.value = it
                    changeTick.intValue += 1
                }
        }, { runnable -> Handler(Looper.getMainLooper()).post(runnable) })
        // releaseFuture releases the controller if it was already built, or cancels the pending
        // build.
        onDispose {
            controller.value?.removeListener(listener)
            controller.value = null
            MediaController.releaseFuture(future)
        }
    }

    val current = controller.value
    // Restarts whenever the controller instance changes. Position is polled every 500 ms because
    // playback progress does not itself raise player events. It reads 0 when not connected.
    LaunchedEffect(current) {
        while (isActive) {
            positionMs.longValue = controller.value?.currentPosition?.coerceAtLeast(0L) ?: 0L
            delay(500)
        }
    }
    // Read so that player events trigger a recomposition.
    changeTick.intValue
    val mediaItem = controller.value?.currentMediaItem
    val metadata = mediaItem?.mediaMetadata
    val downloadRepository = remember(context) { SqliteDownloadRepository(context) }
    val artist = metadata?.artist
    val title = metadata?.title
    // Keyed on artist and title, so the lookup runs again on the IO dispatcher for each new track.
    // The value is null until the first result arrives.
    val originalSourceUrl by produceState<String?>(initialValue = null, artist, title) {
        value = withContext(Dispatchers.IO) {
            downloadRepository.sourceUrlFor(artist = metadata?.artist?.toString(), title = metadata?.title?.toString())
        }
    }
    // An unknown duration, which Media3 reports as a negative value, or a zero duration becomes
    // null.
    val duration = controller.value?.duration?.takeIf { it > 0L }

    // A new PlayerConnection is built on every recomposition, so its state is only a snapshot.
    return PlayerConnection(
        state = PlayerUiState(
            connected = controller.value != null,
            title = metadata?.title?.toString(),
            artist = metadata?.artist?.toString(),
            album = metadata?.albumTitle?.toString(),
            artworkUri = metadata?.artworkUri?.toString(),
            queueName = metadata?.extras?.getString("ninaplayer.queue_name"),
            playlistId = metadata?.extras?.getString("ninaplayer.playlist_id"),
            trackId = metadata?.extras?.getString("ninaplayer.track_id"),
            originalSourceUrl = originalSourceUrl,
            isPlaying = controller.value?.isPlaying == true,
            playWhenReady = controller.value?.playWhenReady == true,
            positionMs = positionMs.longValue,
            durationMs = duration,
            currentIndex = controller.value?.currentMediaItemIndex?.coerceAtLeast(0) ?: 0,
            queueSize = controller.value?.mediaItemCount ?: 0,
            canSkipPrevious = controller.value?.hasPreviousMediaItem() == true,
            canSkipNext = controller.value?.hasNextMediaItem() == true,
            repeatMode = controller.value?.repeatMode ?: Player.REPEAT_MODE_OFF,
            shuffleEnabled = controller.value?.shuffleModeEnabled == true,
            queueItems = controller.value
                ?.let { player ->
                    (0 until player.mediaItemCount).map { index ->
                        val item = player.getMediaItemAt(index)
                        // A blank title falls back to a 1-based label, so index 0 shows "Faixa 1".
                        PlayerQueueUiItem(
                            index = index,
                            trackId = item.mediaMetadata.extras?.getString("ninaplayer.track_id"),
                            title = item.mediaMetadata.title?.toString().orEmpty().ifBlank { "Faixa ${index + 1}" },
                            artist = item.mediaMetadata.artist?.toString(),
                            artworkUri = item.mediaMetadata.artworkUri?.toString()
                        )
                    }
                }
                .orEmpty()
        ),
        controller = controller.value
    )
}

/**
 * Items are ordered by position. Each item's mediaId comes from the queue item's id, and the ids
 * used elsewhere go into the metadata extras.
 */
fun PlaybackQueue.toMediaItems(): List<MediaItem> =
    items
        .sortedBy { it.position }
        .map { item ->
            val extras = Bundle().apply {
                putString("ninaplayer.queue_id", id.value)
                putString("ninaplayer.track_id", item.trackId.value)
                putString("ninaplayer.asset_id", item.assetId.value)
                // The playlist id is written only for queues with a source playlist. Without it,
                // appendProgressive always returns false.
                sourcePlaylistId?.let { putString("ninaplayer.playlist_id", it.value) }
                putString("ninaplayer.queue_name", name)
            }
            MediaItem.Builder()
                .setMediaId(item.id.value)
                .setUri(item.uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(item.title)
                        .setArtist(item.artist)
                        .setAlbumTitle(item.album)
                        .setArtworkUri(item.artworkUri?.let(Uri::parse))
                        .setExtras(extras)
                        .build()
                )
                .build()
        }
