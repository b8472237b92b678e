/*
 * Builds a flat, string-keyed view of the music library from a LibrarySnapshot plus optional
 * catalog profiles, with raw string values in place of typed ids. Tracks carry semantic tags and a
 * recording kind taken from their profile when one exists. Playlists list their track ids in entry
 * position order, and the optional target playlist id is passed through as a string.
 */
package br.com.evsavo.ninaplayer.core.agent

import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId

data class LocalMusicContext(
    val tracks: List<LocalTrackContext>,
    val playlists: List<LocalPlaylistContext>,
    val targetPlaylistId: String? = null,
) {
    companion object {
        /**
         * Keeps only the first maxTracks tracks in snapshot order (for example 500 of 800) but
         * maps every playlist, so a playlist's trackIds can name tracks missing from tracks.
         * Entries are sorted by position first, so entries at positions 2, 0, 1 produce ids in the
         * order 0, 1, 2.
         */
        fun fromSnapshot(
            snapshot: LibrarySnapshot,
            targetPlaylistId: PlaylistId? = null,
            maxTracks: Int = 500,
            catalogProfiles: Map<TrackId, CatalogTrackProfile> = emptyMap(),
        ): LocalMusicContext = LocalMusicContext(
            tracks = snapshot.tracks.take(maxTracks).map { track ->
                val profile = catalogProfiles[track.id]
                // A track with no catalog profile gets empty semanticTags and a null
                // recordingKind; tag facets and recording kinds are stored by enum name.
                LocalTrackContext(
                    id = track.id.value,
                    artist = track.artist,
                    title = track.title,
                    album = track.album,
                    durationSeconds = track.durationSeconds,
                    semanticTags = profile?.tags.orEmpty().map { tag ->
                        LocalSemanticTagContext(
                            facet = tag.facet.name,
                            value = tag.value,
                            confidence = tag.confidence,
                        )
                    },
                    recordingKind = profile?.recording?.kind?.name,
                )
            },
            playlists = snapshot.playlists.map { playlist ->
                LocalPlaylistContext(
                    id = playlist.id.value,
                    name = playlist.name,
                    trackIds = playlist.entries
                        .sortedBy { it.position }
                        .map { it.trackId.value },
                    originalPrompt = playlist.originalPrompt,
                )
            },
            targetPlaylistId = targetPlaylistId?.value,
        )
    }
}
