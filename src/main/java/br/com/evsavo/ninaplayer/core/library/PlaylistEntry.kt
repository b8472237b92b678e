/*
 * Places a track at a playlist position, recording its origin, PINNED by default.
 */
package br.com.evsavo.ninaplayer.core.library

data class PlaylistEntry(
    val trackId: TrackId,
    val position: Int,
    val origin: PlaylistEntryOrigin = PlaylistEntryOrigin.PINNED
)
