/*
 * Holds one playlist edit: target playlist, optional new name, artist query, exact track count and
 * track ids.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.library.TrackId

data class LocalPlaylistEditRequest(
    val targetPlaylistName: String,
    val requestedName: String?,
    val artistQuery: String,
    val exactTrackCount: Int,
    val trackIds: List<TrackId>,
)
