package br.com.evsavo.ninaplayer.playlist

import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistFillSummary

/** The outcome of a playlist request in words: the saved playlist, or the message for the user. */
sealed interface PlaylistApplyResult {
    data class Applied(
        val playlist: Playlist,
        val summary: PlaylistFillSummary,
        val operation: PlaylistOperation,
    ) : PlaylistApplyResult

    data class Failed(val message: String) : PlaylistApplyResult
}
