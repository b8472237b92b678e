/*
 * Builds lookup indexes from a snapshot and adds tracks and assets in memory without changing the
 * snapshot. resolveTrack should run before attachAsset for a new track, because attachAsset
 * rejects assets whose track is unknown.
 */
package br.com.evsavo.ninaplayer.core.library

class LibraryReconciler(snapshot: LibrarySnapshot) {
    private val tracksById = snapshot.tracks.associateBy(Track::id).toMutableMap()
    /**
     * If two tracks share a stableKey, the later one in the list wins.
     */
    private val tracksByIdentity = snapshot.tracks.associateBy { it.identity.stableKey }.toMutableMap()
    private val assetsById = snapshot.assets.associateBy(TrackAsset::id).toMutableMap()
    /**
     * Assets without a hash are left out of this index.
     */
    private val assetsBySha = snapshot.assets.mapNotNull { asset -> asset.sha256?.let { it to asset } }.toMap().toMutableMap()

    data class Resolution(val track: Track, val isNewTrack: Boolean, val duplicateAsset: TrackAsset? = null)

    /**
     * A hash match is checked before identity. A candidate whose hash is already stored is never
     * inserted, even if its identity is new.
     */
    fun resolveTrack(candidate: Track, candidateSha256: String? = null): Resolution {
        candidateSha256?.let { sha ->
            val duplicate = assetsBySha[sha]
            if (duplicate != null) return Resolution(requireNotNull(tracksById[duplicate.trackId]), false, duplicate)
        }
        tracksByIdentity[candidate.identity.stableKey]?.let { existing -> return Resolution(existing, false) }
        insertTrack(candidate)
        return Resolution(candidate, true)
    }

    fun attachAsset(asset: TrackAsset): TrackAsset {
        // Returns the stored asset, not the argument, when the hash or id already exists.
        asset.sha256?.let { assetsBySha[it] }?.let { existing -> return existing }
        assetsById[asset.id]?.let { return it }
        require(tracksById.containsKey(asset.trackId)) { "Asset references unknown track ${asset.trackId.value}" }
        assetsById[asset.id] = asset
        asset.sha256?.let { assetsBySha[it] = asset }
        return asset
    }

    fun hasPlayableAsset(trackId: TrackId): Boolean = assetsById.values.any { it.trackId == trackId }

    /**
     * Keeps candidates with no matching identity, or whose matched track has no asset yet.
     */
    fun missingTracks(candidates: Collection<Track>): List<Track> = candidates
        .filter { candidate ->
            val existing = tracksByIdentity[candidate.identity.stableKey]
            existing == null || !hasPlayableAsset(existing.id)
        }

    fun snapshot(playlists: List<Playlist> = emptyList()): LibrarySnapshot = LibrarySnapshot(
        tracks = tracksById.values.toList(),
        assets = assetsById.values.toList(),
        playlists = playlists
    )

    private fun insertTrack(track: Track) {
        tracksById[track.id] = track
        tracksByIdentity[track.identity.stableKey] = track
    }
}
