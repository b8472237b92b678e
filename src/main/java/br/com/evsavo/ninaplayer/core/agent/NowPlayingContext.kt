package br.com.evsavo.ninaplayer.core.agent

import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId

/**
 * Compact now-playing descriptor the agent uses for current-track references.
 */
data class NowPlayingContext(
    val trackId: TrackId,
    val artist: String,
    val title: String,
    val album: String? = null,
    /** The user playlist currently being played, if any. */
    val playlistId: PlaylistId? = null,
    val playlistName: String? = null,
    val contentKind: MediaContentKind? = null,
    val collectionTitle: String? = null,
    val chapterTitle: String? = null,
)
