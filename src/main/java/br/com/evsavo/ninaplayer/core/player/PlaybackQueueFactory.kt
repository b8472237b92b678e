/*
 * Builds playback queues from a library snapshot, either from a playlist's entries or from a list
 * of track ids. Both paths index tracks by id, group assets by track, pick one asset per track
 * through preferredAsset, and turn each resolvable track into a queue item. Unresolvable tracks go
 * into missingTrackIds instead of failing; only an unknown playlist throws.
 */
package br.com.evsavo.ninaplayer.core.player

import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackId

object PlaybackQueueFactory {
    fun fromPlaylist(
        snapshot: LibrarySnapshot,
        playlistId: PlaylistId,
        queueId: PlaybackQueueId,
        nowEpochMillis: Long,
    ): QueueBuildResult {
        // An unknown playlist id throws IllegalArgumentException rather than giving an empty
        // queue.
        val playlist = snapshot.playlists.firstOrNull { it.id == playlistId }
            ?: throw IllegalArgumentException("playlist $playlistId not found")
        val tracksById = snapshot.tracks.associateBy { it.id }
        // groupBy keeps every asset of a track so preferredAsset can choose among them; orEmpty
        // gives tracks without assets an empty list.
        val assetsByTrack = snapshot.assets.groupBy { it.trackId }
        val missing = mutableListOf<TrackId>()
        // Sorting by position makes the queue follow playlist order however the snapshot stores
        // entries.
        val items = playlist.entries
            .sortedBy { it.position }
            .mapNotNull { entry ->
                val track = tracksById[entry.trackId]
                val asset = preferredAsset(assetsByTrack[entry.trackId].orEmpty())
                if (track != null && asset != null) {
                    // The id uses the entry's original position, so a track listed twice stays
                    // unique; position 0 is replaced by mapIndexed, e.g. entries at 0, 2, 5 with 2
                    // unresolvable become items at 0 and 1.
                    PlaybackQueueItem(
                        id = PlaybackQueueItemId("${queueId.value}:${track.id.value}:${entry.position}"),
                        trackId = track.id,
                        assetId = asset.id,
                        uri = asset.uri,
                        title = track.title,
                        artist = track.artist,
                        album = track.album,
                        artworkUri = asset.uri,
                        durationMs = track.durationSeconds?.times(1000L),
                        position = 0,
                    )
                } else {
                    // A track is missing when its record or all its assets are absent; duplicate
                    // entries can add the same id twice.
                    missing += entry.trackId
                    null
                }
            }
            .mapIndexed { index, item -> item.copy(position = index) }

        return QueueBuildResult(
            queue = PlaybackQueue(
                id = queueId,
                name = playlist.name,
                sourceKind = PlaybackQueueSourceKind.CURRENT_PLAYLIST,
                sourcePlaylistId = playlist.id,
                items = items,
                createdAtEpochMillis = nowEpochMillis,
                updatedAtEpochMillis = nowEpochMillis,
            ),
            missingTrackIds = missing,
        )
    }

    fun fromTracks(
        snapshot: LibrarySnapshot,
        trackIds: List<TrackId>,
        queueName: String,
        sourceKind: PlaybackQueueSourceKind,
        queueId: PlaybackQueueId,
        nowEpochMillis: Long,
    ): QueueBuildResult {
        val tracksById = snapshot.tracks.associateBy { it.id }
        val assetsByTrack = snapshot.assets.groupBy { it.trackId }
        val missing = mutableListOf<TrackId>()
        val items = mutableListOf<PlaybackQueueItem>()
        // distinct keeps only the first occurrence of each id, so a track appears here at most
        // once.
        trackIds.distinct().forEach { trackId ->
            val track = tracksById[trackId]
            val asset = preferredAsset(assetsByTrack[trackId].orEmpty())
            if (track != null && asset != null) {
                // items.size before the append is the next zero-based index, e.g. ids a, missing
                // b, c give a at 0 and c at 1.
                items += PlaybackQueueItem(
                    id = PlaybackQueueItemId("${queueId.value}:${track.id.value}:${items.size}"),
                    trackId = track.id,
                    assetId = asset.id,
                    uri = asset.uri,
                    title = track.title,
                    artist = track.artist,
                    album = track.album,
                    artworkUri = asset.uri,
                    durationMs = track.durationSeconds?.times(1000L),
                    position = items.size,
                )
            } else {
                missing += trackId
            }
        }

        // sourcePlaylistId is not passed, so it keeps its null default.
        return QueueBuildResult(
            queue = PlaybackQueue(
                id = queueId,
                name = queueName,
                sourceKind = sourceKind,
                items = items,
                createdAtEpochMillis = nowEpochMillis,
                updatedAtEpochMillis = nowEpochMillis,
            ),
            missingTrackIds = missing,
        )
    }

    /**
     * Returns null for an empty list; among equal priorities minByOrNull keeps the first asset in
     * list order.
     */
    fun preferredAsset(assets: List<TrackAsset>): TrackAsset? =
        assets.minByOrNull { asset -> assetPriority(asset.source) }

    // Lower value means a more preferred asset source.
    private fun assetPriority(kind: AssetSourceKind): Int =
        when (kind) {
            AssetSourceKind.NINAPLAYER_DOWNLOAD -> 0
            AssetSourceKind.MEDIASTORE -> 1
            AssetSourceKind.SAF_TREE -> 2
            AssetSourceKind.SHARED_PEER -> 3
            AssetSourceKind.IMPORTED -> 4
        }
}
