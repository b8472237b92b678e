/*
 * Describes one library track: an id, a canonical identity, required artist and title, and
 * optional metadata that defaults to null.
 */
package br.com.evsavo.ninaplayer.core.library

data class Track(
    val id: TrackId,
    val identity: CanonicalTrackIdentity,
    val artist: String,
    val title: String,
    val album: String? = null,
    val durationSeconds: Int? = null,
    val albumArtist: String? = null,
    val year: Int? = null,
    val genre: String? = null,
)
