/*
 * Lists the assets and the referencing playlists that deleting one track would touch.
 */
package br.com.evsavo.ninaplayer.core.library

data class TrackDeletePlan(
    val trackId: TrackId,
    val assets: List<TrackAsset>,
    val referencedByPlaylists: List<PlaylistId>,
) {
    /**
     * True only for two or more playlist entries; one or none gives false.
     */
    val isSharedAcrossPlaylists: Boolean
        get() = referencedByPlaylists.size > 1
}
