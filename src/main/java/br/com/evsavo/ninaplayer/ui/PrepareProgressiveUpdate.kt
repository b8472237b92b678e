/*
 * Asks the coordinator to build a progressive queue update for a playlist; a null result makes
 * appendProgressiveQueue stop without appending.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.player.QueueBuildResult
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator

internal fun prepareProgressiveUpdate(coordinator: PlayerQueueCoordinator, activeId: PlaylistId): QueueBuildResult? {
    return coordinator.prepareProgressiveUpdate(activeId)
}
