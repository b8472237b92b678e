/*
 * Builds the LocalCatalogMetadata snapshot for a track by copying its tag fields and taking the
 * file and folder names from one chosen asset.
 */
package br.com.evsavo.ninaplayer.core.catalog

import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset

object CatalogMetadataFactory {

    fun from(track: Track, assets: List<TrackAsset>): LocalCatalogMetadata {
        // App downloads sort first, then newer files, and a missing modification time counts as 0,
        // so it sorts last. With no assets, fileName and folderName stay null.
        val bestAsset = assets
            .sortedWith(compareByDescending<TrackAsset> {
                it.source.name == "NINAPLAYER_DOWNLOAD"
            }.thenByDescending {
                it.modifiedEpochSeconds ?: 0L
            })
            .firstOrNull()

        return LocalCatalogMetadata(
            trackId = track.id,
            title = track.title,
            artist = track.artist,
            album = track.album,
            albumArtist = track.albumArtist,
            year = track.year,
            durationMs = track.durationSeconds?.let { it * 1_000L },
            fileName = bestAsset?.displayName,
            folderName = bestAsset?.relativePath?.trimEnd(*charArrayOf())?.substringAfterLast('/'),
            existingGenre = track.genre,
        )
    }
}
