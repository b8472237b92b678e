/*
 * Runs the media player behind a media session that system controllers bind to, and keeps its
 * queue and playback state in SQLite across restarts. On creation it restores the stored queue
 * paused, then every player event and a five-second main-thread checkpoint take a snapshot of the
 * player. Each snapshot is handed to one background thread, which saves the snapshots in the order
 * they were taken. It also remembers whether the current item came from the listen-later playlist
 * and marks that track completed while it plays. When a controller asks to resume, the session
 * callback rebuilds the queue from storage.
 */
package br.com.evsavo.ninaplayer.player

import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.player.DurablePlaybackSession
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueItemId
import br.com.evsavo.ninaplayer.core.player.PlaybackState
import br.com.evsavo.ninaplayer.core.player.PlaybackStateRules
import br.com.evsavo.ninaplayer.core.player.RepeatMode
import br.com.evsavo.ninaplayer.library.ListenLaterContract
import br.com.evsavo.ninaplayer.library.SqliteListenLaterRepository
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors

class PlayerService : MediaSessionService() {

    private lateinit var player: ExoPlayer
    private lateinit var repository: SqlitePlaybackRepository
    private lateinit var listenLater: SqliteListenLaterRepository
    private var session: MediaSession? = null
    /**
     * Bound to the main looper, so the checkpoint reads the player on the same thread that built
     * it in onCreate.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs the database writes one at a time, in the order they were
     * submitted, and keeps them off the main thread.
     */
    private val persistenceExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ninaplayer-playback-persistence")
    }
    /**
     * Non-null only while the current item's extras mark it as coming from the listen-later
     * playlist.
     */
    private var activeListenLaterTrackId: TrackId? = null

    // Periodically saves the playback state while the service is alive.
    private val stateCheckpoint = object : Runnable {
        override fun run() {
            persistPlaybackState()
            // The reminder is only marked while audio is actually playing, not when the player is
            // paused or buffering.
            if (::player.isInitialized && player.isPlaying) {
                completeActiveListenLaterReminder()
            }
            handler.postDelayed(this, STATE_CHECKPOINT_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The repositories are created before the listener is attached and the queue restored,
        // because restoring fires player events that persist state through the repository.
        repository = SqlitePlaybackRepository(this)
        listenLater = SqliteListenLaterRepository(this)
        player = ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            addListener(playerListener)
        }
        // Restoring happens before the session is built, so the first controller to connect
        // already sees the saved queue.
        restoreQueuePaused(repository.loadSession())
        session = MediaSession.Builder(this, player)
            .setCallback(sessionCallback)
            .build()
        handler.postDelayed(stateCheckpoint, STATE_CHECKPOINT_INTERVAL_MS)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The checkpoint is cancelled first so it cannot read the player after it has been
        // released; the final save must also run before release().
        handler.removeCallbacks(stateCheckpoint)
        persistPlaybackState()
        session?.release()
        session = null
        player.removeListener(playerListener)
        player.release()
        // shutdown() still runs writes already queued, including the final save above, but accepts
        // no new ones.
        persistenceExecutor.shutdown()
        super.onDestroy()
    }

    private fun restoreQueuePaused(durable: DurablePlaybackSession) {
        val queue = durable.queue ?: return
        if (queue.items.isEmpty()) return
        val state = durable.state
        // The stored index is clamped to the queue's bounds: with 3 items, 7 becomes 2 and -1
        // becomes 0. The empty check above is required, because coerceIn(0, -1) would throw.
        val startIndex = durable.currentIndex().coerceIn(0, queue.items.lastIndex)
        val current = queue.items[startIndex]
        val startPosition = PlaybackStateRules.normalizedResumePosition(
            positionMs = state?.positionMs ?: 0L,
            durationMs = current.durationMs,
        )
        player.setMediaItems(queue.toMediaItems(), startIndex, startPosition)
        player.repeatMode = (state?.repeatMode ?: RepeatMode.OFF).toPlayerRepeatMode()
        player.shuffleModeEnabled = state?.shuffleEnabled ?: false
        player.prepare()
        // Setting this after prepare() loads the restored track without starting playback.
        player.playWhenReady = false
    }

    private fun completeActiveListenLaterReminder() {
        val trackId = activeListenLaterTrackId ?: return
        // The same track may be marked again on later checkpoints, and any failure is dropped.
        persistenceExecutor.execute {
            runCatching { listenLater.markCompleted(trackId) }
        }
    }

    /**
     * The player is read on the calling thread and only the finished snapshot goes to the worker
     * thread. The method returns without saving when there is no current item, or when neither the
     * item's extras nor the stored session provide a queue id.
     */
    private fun persistPlaybackState() {
        if (!::repository.isInitialized || !::player.isInitialized) return
        val current = player.currentMediaItem ?: return
        val extras = current.mediaMetadata.extras
        val queueId = extras?.getString("ninaplayer.queue_id")
            ?.let(::PlaybackQueueId)
            ?: repository.loadSession().queue?.id
            ?: return
        // A blank media id is saved as no current item rather than as an empty id.
        val itemId = current.mediaId.takeIf { it.isNotBlank() }?.let(::PlaybackQueueItemId)
        val state = PlaybackState(
            queueId = queueId,
            currentItemId = itemId,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            playWhenReady = player.playWhenReady,
            repeatMode = player.repeatMode.toDomainRepeatMode(),
            shuffleEnabled = player.shuffleModeEnabled,
            updatedAtEpochMillis = System.currentTimeMillis(),
        )
        persistenceExecutor.execute {
            runCatching { repository.saveState(state) }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            persistPlaybackState()
            if (isPlaying) completeActiveListenLaterReminder()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            persistPlaybackState()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // State is saved before the listen-later id is replaced; any item not tagged with the
            // listen-later playlist clears the id.
            persistPlaybackState()
            activeListenLaterTrackId = mediaItem?.mediaMetadata?.extras
                ?.takeIf { it.getString("ninaplayer.playlist_id") == ListenLaterContract.PLAYLIST_ID.value }
                ?.getString("ninaplayer.track_id")
                ?.let(::TrackId)
            // Covers moving to a new item during playback, when onIsPlayingChanged does not fire.
            if (player.isPlaying) completeActiveListenLaterReminder()
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            persistPlaybackState()
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            persistPlaybackState()
        }
    }

    private val sessionCallback = object : MediaSession.Callback {
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val durable = repository.loadSession()
            val queue = durable.queue
            if (queue == null || queue.items.isEmpty()) {
                // With nothing stored, the result is an empty list with unset index and position.
                return Futures.immediateFuture(
                    MediaSession.MediaItemsWithStartPosition(
                        emptyList(),
                        C.INDEX_UNSET,
                        C.TIME_UNSET,
                    ),
                )
            }
            val state = durable.state
            val currentIndex = durable.currentIndex().coerceIn(0, queue.items.lastIndex)
            val current = queue.items[currentIndex]
            // The resumption result carries only items, an index and a position, so repeat and
            // shuffle are set on the player directly.
            player.repeatMode = (state?.repeatMode ?: RepeatMode.OFF).toPlayerRepeatMode()
            player.shuffleModeEnabled = state?.shuffleEnabled ?: false
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(
                    queue.toMediaItems(),
                    currentIndex,
                    PlaybackStateRules.normalizedResumePosition(
                        positionMs = state?.positionMs ?: 0L,
                        durationMs = current.durationMs,
                    ),
                ),
            )
        }
    }

    private fun RepeatMode.toPlayerRepeatMode(): Int = when (this) {
        RepeatMode.OFF -> Player.REPEAT_MODE_OFF
        RepeatMode.ONE -> Player.REPEAT_MODE_ONE
        RepeatMode.ALL -> Player.REPEAT_MODE_ALL
    }

    /**
     * Any value other than ONE or ALL is saved as OFF.
     */
    private fun Int.toDomainRepeatMode(): RepeatMode = when (this) {
        Player.REPEAT_MODE_ONE -> RepeatMode.ONE
        Player.REPEAT_MODE_ALL -> RepeatMode.ALL
        else -> RepeatMode.OFF
    }

    private companion object {
        /**
         * Interval for the checkpoint; the first run comes five seconds after onCreate.
         */
        const val STATE_CHECKPOINT_INTERVAL_MS = 5_000L
    }
}
