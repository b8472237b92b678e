/*
 * Playback snapshot with nullable ids; PlaybackStateRules returns 0 for positions under 3 s or
 * within 8 s of the end.
 */
package br.com.evsavo.ninaplayer.core.player

data class PlaybackState(
    val queueId: PlaybackQueueId?,
    val currentItemId: PlaybackQueueItemId?,
    val positionMs: Long,
    val playWhenReady: Boolean,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val shuffleEnabled: Boolean = false,
    val updatedAtEpochMillis: Long,
)
