/*
 * Counts active playlist candidates per playlist id, leaving out candidates in finished states.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository

internal fun countCandidatesByPlaylist(
    playlistCandidateRepository: SqlitePlaylistCandidateRepository,
): Map<String, Int> {
    // Candidates in the READY or REMOVED state are dropped, so a playlist left with none gets no
    // entry instead of zero.
    return playlistCandidateRepository.activeCandidates()
        .filter { !setOf("READY", "REMOVED").contains(it.state.name) }
        .groupingBy { it.playlistId.value }
        .eachCount()
}
