package br.com.evsavo.ninaplayer.core.agent

import br.com.evsavo.ninaplayer.core.library.PlaylistId

/** Structured request describing a playlist mutation. */
data class PlaylistIntent(
    val userText: String,
    val operation: PlaylistOperation,
    val targetPlaylistId: PlaylistId? = null,
    val youtubeReferences: List<YouTubeReference> = emptyList(),
    val contentPreference: PlaylistContentPreference = PlaylistContentPreference.PREFER_INDIVIDUAL_TRACKS,
)
