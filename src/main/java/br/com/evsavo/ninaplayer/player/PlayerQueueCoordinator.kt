/*
 * The prepare methods build a queue from the library snapshot and then persist it as the current
 * session. The build methods only return the queue without storing it. A progressive update takes
 * two steps: prepareProgressiveUpdate computes an extended queue from the stored session, and
 * commitProgressiveUpdate writes it. Each new queue gets a random "q-" id.
 */
package br.com.evsavo.ninaplayer.player

import android.content.Context
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueue
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueFactory
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueGrowth
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.core.player.PlaybackState
import br.com.evsavo.ninaplayer.core.player.QueueBuildResult
import br.com.evsavo.ninaplayer.core.player.RepeatMode
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import java.util.UUID

/**
 * Creates PlaybackQueue snapshots and writes the durable player session.
 */
class PlayerQueueCoordinator(context: Context) {
    /**
     * The application context is used, so the repositories do not hold on to an activity.
     */
    private val musicRepository = SqliteMusicRepository(context.applicationContext)
    private val playbackRepository = SqlitePlaybackRepository(context.applicationContext)

    fun preparePlaylist(playlistId: PlaylistId, autoPlay: Boolean): QueueBuildResult {
        val stamp = System.currentTimeMillis()
        val result = PlaybackQueueFactory.fromPlaylist(
            snapshot = musicRepository.snapshot(),
            playlistId = playlistId,
            queueId = PlaybackQueueId("q-${UUID.randomUUID()}"),
            nowEpochMillis = stamp,
        )
        // The session is replaced only when the queue has at least one item. It starts at the
        // first item at position 0 with playWhenReady set to autoPlay, and one timestamp is shared
        // with the queue. An empty result leaves the earlier session unchanged.
        result.queue.items.firstOrNull()?.let { first ->
            playbackRepository.replaceQueue(result.queue, PlaybackState(result.queue.id, first.id, 0L, autoPlay, RepeatMode.OFF, false, stamp))
        }
        return result
    }

    /**
     * Same build as preparePlaylist, but nothing is persisted.
     */
    fun buildPlaylist(playlistId: PlaylistId): QueueBuildResult {
        val stamp = System.currentTimeMillis()
        return PlaybackQueueFactory.fromPlaylist(
            snapshot = musicRepository.snapshot(),
            playlistId = playlistId,
            queueId = PlaybackQueueId("q-${UUID.randomUUID()}"),
            nowEpochMillis = stamp,
        )
    }

    fun prepareTracks(name: String, trackIds: List<TrackId>, sourceKind: PlaybackQueueSourceKind, autoPlay: Boolean): QueueBuildResult {
        val stamp = System.currentTimeMillis()
        val result = PlaybackQueueFactory.fromTracks(
            snapshot = musicRepository.snapshot(),
            trackIds = trackIds,
            queueName = name,
            sourceKind = sourceKind,
            queueId = PlaybackQueueId("q-${UUID.randomUUID()}"),
            nowEpochMillis = stamp,
        )
        result.queue.items.firstOrNull()?.let { first ->
            playbackRepository.replaceQueue(result.queue, PlaybackState(result.queue.id, first.id, 0L, autoPlay, RepeatMode.OFF, false, stamp))
        }
        return result
    }

    fun buildTracks(name: String, trackIds: List<TrackId>, sourceKind: PlaybackQueueSourceKind): QueueBuildResult =
        PlaybackQueueFactory.fromTracks(
            snapshot = musicRepository.snapshot(),
            trackIds = trackIds,
            queueName = name,
            sourceKind = sourceKind,
            queueId = PlaybackQueueId("q-${UUID.randomUUID()}"),
            nowEpochMillis = System.currentTimeMillis(),
        )

    /**
     * Rebuilds the durable queue from its source playlist, keeping the
     * queue's identity and creation time.
     */
    fun prepareProgressiveUpdate(playlistId: PlaylistId): QueueBuildResult? {
        // Works from the stored session, not the live controller.
        val durable = playbackRepository.loadSession()
        val current = durable.queue ?: return null
        // Returns null when the stored queue came from another playlist or has no items.
        if (current.sourcePlaylistId != playlistId || current.items.isEmpty()) return null
        val stamp = System.currentTimeMillis()
        val rebuilt = PlaybackQueueFactory.fromPlaylist(
            snapshot = musicRepository.snapshot(),
            playlistId = playlistId,
            queueId = current.id,
            nowEpochMillis = stamp,
        )
        // If PlaybackQueueGrowth.appendedTrackCount returns null, the rebuilt queue is rejected.
        if (PlaybackQueueGrowth.appendedTrackCount(current, rebuilt.queue) == null) return null
        val queue = rebuilt.queue.copy(
            createdAtEpochMillis = current.createdAtEpochMillis,
            updatedAtEpochMillis = stamp,
        )
        // Nothing is written here. The caller must pass this queue to commitProgressiveUpdate to
        // store it.
        return rebuilt.copy(queue = queue)
    }

    fun commitProgressiveUpdate(queue: PlaybackQueue): Boolean =
        playbackRepository.updateCurrentQueue(queue)

    /**
     * Changes only the stored queue. The live controller needs its own
     * PlayerConnection.removeTrack call.
     */
    fun removeTrackFromActiveQueue(trackId: TrackId): Boolean =
        playbackRepository.removeTrackFromCurrentQueue(trackId)
}
