package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.core.player.QueueBuildResult
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator

/**
 * Every radio queue gets the same fixed title, and the ids are passed through unchanged.
 */
internal fun buildRadioTracks(coordinator: PlayerQueueCoordinator, ids: List<TrackId>): QueueBuildResult {
    // A queue snapshot, not a saved playlist — plays like any ad-hoc list.
    return coordinator.buildTracks("Rádio da Nina", ids, PlaybackQueueSourceKind.AD_HOC)
}
