/*
 * Holds the shared tracks and playlists; construction fails past the protocol limits.
 */
package br.com.evsavo.ninaplayer.core.share

data class ShareCatalogManifest(
    val tracks: List<ShareTrackManifest>,
    val playlists: List<SharePlaylistManifest>,
) {
    /**
     * Throws IllegalArgumentException when either list exceeds its cap.
     */
    init {
        require(tracks.size <= ShareProtocol.MAX_CATALOG_TRACKS)
        require(playlists.size <= ShareProtocol.MAX_CATALOG_PLAYLISTS)
    }
}
