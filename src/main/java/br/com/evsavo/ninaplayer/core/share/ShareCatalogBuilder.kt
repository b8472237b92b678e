/*
 * Turns a library snapshot into the share catalog. Assets are grouped by track once. Each track
 * then picks one asset for its manifest, and each playlist lists its track ids in entry-position
 * order. Building throws if the result exceeds the protocol's track or playlist limits.
 */
package br.com.evsavo.ninaplayer.core.share

import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset

object ShareCatalogBuilder {
    fun build(snapshot: LibrarySnapshot): ShareCatalogManifest {
        // Grouping once avoids rescanning all assets for each track; tracks with no assets get an
        // empty list.
        val assetsByTrack = snapshot.assets.groupBy { it.trackId }
        return ShareCatalogManifest(
            tracks = snapshot.tracks.map { track -> track.toShareManifest(assetsByTrack[track.id].orEmpty()) },
            playlists = snapshot.playlists.map { playlist ->
                SharePlaylistManifest(
                    remotePlaylistId = playlist.id.value,
                    name = playlist.name,
                    orderedRemoteTrackIds = playlist.entries.sortedBy { it.position }.map { it.trackId.value },
                )
            },
        )
    }

    /**
     * A missing size counts as 0, so a hashed 100-byte asset beats an unhashed 900-byte one; with
     * no assets, the manifest's asset is null.
     */
    private fun Track.toShareManifest(assets: List<TrackAsset>): ShareTrackManifest {
        // Prefer hashed assets, then the largest one
        val asset = assets
            .sortedWith(
                compareByDescending<TrackAsset> { it.sha256 != null }
                    .thenByDescending { it.sizeBytes ?: 0L },
            )
            .firstOrNull()
        return ShareTrackManifest(
            remoteTrackId = id.value,
            identityKey = identity.stableKey,
            artist = artist,
            title = title,
            album = album,
            durationSeconds = durationSeconds,
            asset = asset?.let {
                ShareAssetManifest(
                    mimeType = it.mimeType,
                    displayName = it.displayName,
                    sha256 = it.sha256,
                    byteLength = it.sizeBytes,
                )
            },
        )
    }
}
