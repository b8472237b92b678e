/*
 * Typed string identifier for one queue entry, referenced by PlaybackState.currentItemId.
 */
package br.com.evsavo.ninaplayer.core.player

@JvmInline
value class PlaybackQueueItemId(val value: String)
