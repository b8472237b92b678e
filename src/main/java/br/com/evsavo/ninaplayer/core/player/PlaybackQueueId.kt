/*
 * Wraps a queue's string identifier; PlaybackQueueGrowth compares it before counting appended
 * tracks.
 */
package br.com.evsavo.ninaplayer.core.player

@JvmInline
value class PlaybackQueueId(val value: String)
