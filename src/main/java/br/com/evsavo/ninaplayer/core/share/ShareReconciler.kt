package br.com.evsavo.ninaplayer.core.share

import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot

/**
 * Remote track ids never become local ids. A local asset with the same SHA-256 as the
 * remote asset links to that asset's track; otherwise a local track with the same
 * identity key is used, but only if it has a local asset.
 */
object ShareReconciler {
    fun reconcileTrack(
        local: LibrarySnapshot,
        remote: ShareTrackManifest
    ): ShareTrackResolution {
        val exact = remote.asset?.sha256?.let { sha ->
            local.assets.firstOrNull { it.sha256?.equals(sha, ignoreCase = true) == true }?.trackId
        }
        val logical = local.tracks
            .firstOrNull { it.identity.stableKey == remote.identityKey }
            ?.takeIf { track -> local.assets.any { it.trackId == track.id } }
            ?.id
        val match = exact ?: logical
        return ShareTrackResolution(
            remote,
            match,
            match == null,
        )
    }

    fun reconcilePlaylist(
        local: LibrarySnapshot,
        remote: SharePlaylistManifest,
        catalog: ShareCatalogManifest
    ): SharePlaylistReconciliation {
        val tracksById = catalog.tracks.associateBy { it.remoteTrackId }
        val resolved = remote.orderedRemoteTrackIds
            .mapNotNull { tracksById[it] }
            .map { reconcileTrack(local, it) }
        return SharePlaylistReconciliation(remote, resolved)
    }

    fun missingTracks(
        local: LibrarySnapshot,
        remoteTracks: List<ShareTrackManifest>
    ): List<ShareTrackManifest> = remoteTracks.filter { reconcileTrack(local, it).needsTransfer }
}
