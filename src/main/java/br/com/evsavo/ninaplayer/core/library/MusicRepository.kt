/*
 * Declares the library storage contract: snapshot reads, nullable lookups by id, reconciling
 * scanned tracks, playlist mutations and planning track deletion.
 */
package br.com.evsavo.ninaplayer.core.library

interface MusicRepository {
    fun snapshot(): LibrarySnapshot
    fun findTrack(id: TrackId): Track?
    fun findPlaylist(id: PlaylistId): Playlist?
    fun upsertScannedTrack(candidate: ScannedTrackCandidate): ReconcileResult
    fun applyPlaylistMutation(mutation: PlaylistMutation): Playlist
    fun planDeleteTrack(trackId: TrackId): TrackDeletePlan
}
