/*
 * Records a progressive update's queue with the coordinator; appendProgressiveQueue calls this
 * after the player accepts that queue.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.player.QueueBuildResult
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator

internal fun commitProgressiveUpdate(coordinator: PlayerQueueCoordinator, update: QueueBuildResult) {
    coordinator.commitProgressiveUpdate(update.queue)
}
