/*
 * Immutable row describing one queued track for display.
 */
package br.com.evsavo.ninaplayer.player

data class PlayerQueueUiItem(
    val index: Int,
    val trackId: String?,
    val title: String,
    val artist: String?,
    val artworkUri: String?,
)
