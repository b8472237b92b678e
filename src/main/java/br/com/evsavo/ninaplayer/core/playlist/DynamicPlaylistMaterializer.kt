/*
 * Computes the dynamic part of a playlist by keeping pinned entries and filling the remaining
 * target slots with catalog-ranked tracks. It returns a mutation, or null when the playlist has no
 * dynamic rule or is static.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistEntryOrigin
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.TrackId

object DynamicPlaylistMaterializer {
    fun materialize(
        playlist: Playlist,
        snapshot: LibrarySnapshot,
        profiles: Map<TrackId, CatalogTrackProfile>,
    ): PlaylistMutation.MaterializeDynamic? {
        // Either guard returns null, so callers get no mutation rather than an empty one.
        val rule = playlist.dynamicRule ?: return null
        if (playlist.mode == PlaylistMode.STATIC) return null

        // In hybrid mode, remotely discovered entries are kept like pinned ones and count against
        // the target.
        val pinnedOrigins = if (playlist.mode == PlaylistMode.HYBRID) {
            setOf(PlaylistEntryOrigin.PINNED, PlaylistEntryOrigin.DISCOVERED_REMOTE)
        } else {
            setOf(PlaylistEntryOrigin.PINNED)
        }
        val pinned = playlist.entries
            .filter { it.origin in pinnedOrigins }
            .map { it.trackId }
        // For example, a target of 20 with 25 pinned tracks gives 0 slots rather than -5.
        val slots = (rule.targetTrackCount - pinned.size).coerceAtLeast(0)
        // Excluding pinned and suppressed IDs keeps ranking from duplicating or reintroducing
        // them.
        val excluded = pinned.toSet() + playlist.suppressedTrackIds
        val dynamic = SemanticCatalogMatcher.rank(snapshot, profiles, rule, excluded, slots)
            .map { it.track.id }

        // The mutation carries only the ranked IDs. Pinned entries are not included.
        return PlaylistMutation.MaterializeDynamic(
            playlist.id,
            dynamic,
        )
    }
}
