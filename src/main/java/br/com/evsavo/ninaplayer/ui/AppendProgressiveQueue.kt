/*
 * Extends the player's queue for the playlist now playing. It builds an update on Dispatchers.IO
 * and hands it to the player, then records it with the coordinator only if the player accepted it.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.player.PlayerConnection
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun appendProgressiveQueue(player: PlayerConnection, coordinator: PlayerQueueCoordinator) {
    // Returns early when there is no active playlist or no connection.
    val activeId = player.state.playlistId?.let(::PlaylistId) ?: return
    if (!player.state.connected) return
    val update = withContext(Dispatchers.IO) { prepareProgressiveUpdate(coordinator, activeId) }
    // If appendProgressive returns false, nothing is committed.
    if (update != null && player.appendProgressive(update.queue)) withContext(Dispatchers.IO) { commitProgressiveUpdate(coordinator, update) }
}
