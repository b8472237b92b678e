/*
 * Bundles a playlist mutation with remote candidate tracks and a flag for dynamic materialization
 * after the mutation.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.agent.PlannedTrack
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation

data class PlaylistExecutionPlan(
    val mutation: PlaylistMutation,
    val remoteCandidates: List<PlannedTrack>,
    val materializeDynamicAfterMutation: Boolean,
)
