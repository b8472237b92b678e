/*
 * One queue entry: the track and asset it plays, its display metadata and its ordering position.
 */
package br.com.evsavo.ninaplayer.core.player

import br.com.evsavo.ninaplayer.core.library.TrackAssetId
import br.com.evsavo.ninaplayer.core.library.TrackId

/**
 * PlaybackQueueGrowth sorts items by position, not list order, before comparing track ids.
 */
data class PlaybackQueueItem(
    val id: PlaybackQueueItemId,
    val trackId: TrackId,
    val assetId: TrackAssetId,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val artworkUri: String? = null,
    val durationMs: Long? = null,
    val position: Int,
)
