/*
 * Holds the optional tags and file and folder names read for one local track, keyed by its
 * TrackId, as input for cataloguing.
 */
package br.com.evsavo.ninaplayer.core.catalog

import br.com.evsavo.ninaplayer.core.library.TrackId

data class LocalCatalogMetadata(
    val trackId: TrackId,
    val title: String?,
    val artist: String?,
    val album: String?,
    val albumArtist: String? = null,
    val year: Int? = null,
    val durationMs: Long? = null,
    val fileName: String? = null,
    val folderName: String? = null,
    val existingGenre: String? = null,
)
