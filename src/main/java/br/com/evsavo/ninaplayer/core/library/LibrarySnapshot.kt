/*
 * Holds a library's tracks, assets and playlists, with linear-scan lookups by track id.
 */
package br.com.evsavo.ninaplayer.core.library

data class LibrarySnapshot(
    val tracks: List<Track>,
    val assets: List<TrackAsset>,
    val playlists: List<Playlist>,
) {
    fun assetsFor(trackId: TrackId): List<TrackAsset> = assets.filter { it.trackId == trackId }

    /**
     * A playlist is returned once even if several of its entries hold the track.
     */
    fun playlistsFor(trackId: TrackId): List<Playlist> =
        playlists.filter { playlist -> playlist.entries.any { it.trackId == trackId } }
}
