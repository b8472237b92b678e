package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.player.PlayerConnection
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the playlist queue on the IO dispatcher, appends it after the current player queue, then
 * writes a Portuguese status into replyState. A positive count from enqueueQueue yields a count
 * message; zero yields a "still arriving" note. The state write runs back on the caller's
 * coroutine context.
 */
internal suspend fun queuePlaylistReply(
    player: PlayerConnection,
    coordinator: PlayerQueueCoordinator,
    playlist: Playlist,
    replyState: MutableState<String?>,
) {
    val playlistQueue = withContext(Dispatchers.IO) {
        coordinator.buildPlaylist(playlist.id)
    }
    val enqueued = player.enqueueQueue(playlistQueue.queue)
    replyState.value =
        if (enqueued > 0) {
            "$enqueued músicas entraram depois da fila atual ♫"
        } else {
            "As músicas ainda estão chegando. A playlist já ficou salva."
        }
}
