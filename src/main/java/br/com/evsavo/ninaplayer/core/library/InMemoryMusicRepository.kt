/*
 * Keeps tracks, assets and playlists in mutable maps keyed by id and hands out list copies of them
 * through snapshot(). Scanned tracks are merged here, playlist edits are delegated to
 * PlaylistMutator, and delete planning is delegated to TrackDeletePlanner, which receives the
 * current snapshot.
 */
package br.com.evsavo.ninaplayer.core.library

class InMemoryMusicRepository(
    initial: LibrarySnapshot = LibrarySnapshot(emptyList(), emptyList(), emptyList())
) : MusicRepository {
    /**
     * Initial entries that share an id collapse to the last one in the list.
     */
    private val tracks = initial.tracks.associateBy(Track::id).toMutableMap()
    private val assets = initial.assets.associateBy(TrackAsset::id).toMutableMap()
    private val playlists = initial.playlists.associateBy(Playlist::id).toMutableMap()

    override fun snapshot(): LibrarySnapshot = LibrarySnapshot(
        tracks = tracks.values.toList(),
        assets = assets.values.toList(),
        playlists = playlists.values.toList()
    )

    override fun findTrack(id: TrackId): Track? = tracks[id]

    override fun findPlaylist(id: PlaylistId): Playlist? = playlists[id]

    override fun upsertScannedTrack(candidate: ScannedTrackCandidate): ReconcileResult {
        // An asset already known by content hash (or, failing that, by URI) is reported without changes
        val duplicate = candidate.asset.sha256?.let { sha -> assets.values.firstOrNull { it.sha256 == sha } }
            ?: assets.values.firstOrNull { it.uri == candidate.asset.uri }
        if (duplicate != null) {
            return ReconcileResult(
                track = requireNotNull(tracks[duplicate.trackId]),
                asset = duplicate,
                newTrack = false,
                newAsset = false
            )
        }

        // A new file whose identity matches a stored track is attached to that track instead of
        // adding a second one.
        val existingTrack = tracks.values.firstOrNull { it.identity.stableKey == candidate.track.identity.stableKey }
        val track = existingTrack
            ?: candidate.track.also { tracks[it.id] = it }
        // The copy rebinds the asset to the chosen track's id. An asset already stored under the
        // same id is replaced.
        val asset = candidate.asset.copy(trackId = track.id).also { assets[it.id] = it }
        return ReconcileResult(
            track = track,
            asset = asset,
            newTrack = existingTrack == null,
            newAsset = true
        )
    }

    override fun applyPlaylistMutation(mutation: PlaylistMutation): Playlist {
        // A when used as an expression must be exhaustive, so each new mutation type needs a
        // branch here.
        val id = when (mutation) {
            is PlaylistMutation.Create -> mutation.playlistId
            is PlaylistMutation.Extend -> mutation.playlistId
            is PlaylistMutation.RemoveTracks -> mutation.playlistId
            is PlaylistMutation.Reorder -> mutation.playlistId
            is PlaylistMutation.ReplaceTracks -> mutation.playlistId
            is PlaylistMutation.Refine -> mutation.playlistId
            is PlaylistMutation.MaterializeDynamic -> mutation.playlistId
        }
        // A missing playlist reaches the mutator as null. The result always replaces whatever was
        // stored under that id.
        val next = PlaylistMutator().apply(playlists[id], mutation)
        playlists[id] = next
        return next
    }

    /**
     * Only builds a plan and does not remove anything from the maps.
     */
    override fun planDeleteTrack(trackId: TrackId): TrackDeletePlan =
        TrackDeletePlanner.plan(snapshot(), trackId)
}
