/*
 * Publishes per-playlist candidate counts into a Compose produced state, doing the repository read
 * on the IO dispatcher.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Map<String, Int>>.candidatesByPlaylist(
    playlistCandidateRepository: SqlitePlaylistCandidateRepository,
) {
    // The value is assigned only after the whole count returns, so no partial map is published.
    value = withContext(Dispatchers.IO) { countCandidatesByPlaylist(playlistCandidateRepository) }
}
