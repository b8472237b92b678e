package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState

import br.com.evsavo.ninaplayer.core.library.PlaylistCandidate
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import br.com.evsavo.ninaplayer.player.PlayerConnection

/**
 * An inspected playlist takes priority over the player's current one. With neither set, the result
 * is empty and the repository is not queried.
 */
internal suspend fun activePlaylistCandidates(
    player: PlayerConnection,
    repository: SqlitePlaylistCandidateRepository,
    inspectedPlaylistId: MutableState<String?>,
): List<PlaylistCandidate> =
    (inspectedPlaylistId.value ?: player.state.playlistId)
        ?.let { repository.candidates(PlaylistId(it)) }
        .orEmpty()
