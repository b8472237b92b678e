package br.com.evsavo.ninaplayer.core.share

data class ShareCatalogManifest(
    val tracks: List<ShareTrackManifest>,
    val playlists: List<SharePlaylistManifest>,
) {
    /**
     * Oversized catalogs throw IllegalArgumentException at construction.
     */
    init {
        require(tracks.size <= 20_000)
        require(playlists.size <= 2_000)
    }
}
