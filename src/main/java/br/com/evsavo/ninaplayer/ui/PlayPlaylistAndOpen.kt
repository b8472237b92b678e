/*
 * Prepares the playlist's queue on the IO dispatcher and hands it to the player with autoplay on.
 * It then notifies the caller with the playlist id.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.player.PlayerConnection
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playPlaylistAndOpen(
    player: PlayerConnection,
    playlist: Playlist,
    onOpenPlaylist: ((PlaylistId) -> Unit)?,
    coordinator: PlayerQueueCoordinator,
) {
    val prepared = withContext(Dispatchers.IO) {
        coordinator.preparePlaylist(playlist.id, autoPlay = true)
    }
    player.playQueue(prepared.queue, autoPlay = true)
    // This runs only after playQueue returns. A null callback skips the notification, but playback
    // still starts.
    onOpenPlaylist?.invoke(playlist.id)
}
