/*
 * Holds a named, ordered list of queue items, where they came from, and creation and update times;
 * sourcePlaylistId defaults to null.
 */
package br.com.evsavo.ninaplayer.core.player

import br.com.evsavo.ninaplayer.core.library.PlaylistId

data class PlaybackQueue(
    val id: PlaybackQueueId,
    val name: String,
    val sourceKind: PlaybackQueueSourceKind,
    val sourcePlaylistId: PlaylistId? = null,
    val items: List<PlaybackQueueItem>,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
