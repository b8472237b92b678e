/*
 * Picks the playlist whose candidates should be shown and loads them: a playlist the user is
 * inspecting takes priority over the player's current one. The list is produced on the IO
 * dispatcher and published as the value of a produceState scope.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import br.com.evsavo.ninaplayer.core.library.PlaylistCandidate
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import br.com.evsavo.ninaplayer.player.PlayerConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadActivePlaylistCandidates(
    player: PlayerConnection,
    repository: SqlitePlaylistCandidateRepository,
    inspectedPlaylistId: MutableState<String?>,
): List<PlaylistCandidate> =
    (inspectedPlaylistId.value ?: player.state.playlistId)
        ?.let { repository.candidates(PlaylistId(it)) }
        .orEmpty()

internal suspend fun ProduceStateScope<List<PlaylistCandidate>>.activePlaylistCandidates(
    player: PlayerConnection,
    playlistCandidateRepository: SqlitePlaylistCandidateRepository,
    inspectedPlaylistId: MutableState<String?>,
) {
    value = withContext(Dispatchers.IO) {
        loadActivePlaylistCandidates(player, playlistCandidateRepository, inspectedPlaylistId)
    }
}
