/*
 * Builds a TrackDeletePlan from a LibrarySnapshot by asking it for the track's assets and
 * playlists, keeping only the playlist ids.
 */
package br.com.evsavo.ninaplayer.core.library

object TrackDeletePlanner {
    fun plan(snapshot: LibrarySnapshot, trackId: TrackId): TrackDeletePlan {
        val assets = snapshot.assetsFor(trackId)
        val referencedByPlaylists = snapshot.playlistsFor(trackId).map { it.id }

        return TrackDeletePlan(
            trackId = trackId,
            assets = assets,
            referencedByPlaylists = referencedByPlaylists,
        )
    }
}
