/*
 * Holds an immutable snapshot of player state for the UI: connection, track metadata, playback
 * position, queue position, skip flags, repeat and shuffle settings, and the queue items.
 */
package br.com.evsavo.ninaplayer.player

/**
 * Only the last four fields have defaults: originalSourceUrl is null, repeatMode is 0, shuffle is
 * off and the queue list is empty. Every other field must be passed on each construction.
 */
data class PlayerUiState(
    val connected: Boolean,
    val title: String?,
    val artist: String?,
    val album: String?,
    val artworkUri: String?,
    val queueName: String?,
    val playlistId: String?,
    val trackId: String?,
    val originalSourceUrl: String? = null,
    val isPlaying: Boolean,
    val playWhenReady: Boolean,
    val positionMs: Long,
    val durationMs: Long?,
    val currentIndex: Int,
    val queueSize: Int,
    val canSkipPrevious: Boolean,
    val canSkipNext: Boolean,
    val repeatMode: Int = 0,
    val shuffleEnabled: Boolean = false,
    val queueItems: List<PlayerQueueUiItem> = emptyList()
)
