/*
 * Holds local track ids matched exactly from a plan, plus the planned tracks still unresolved.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.agent.PlannedTrack
import br.com.evsavo.ninaplayer.core.library.TrackId

data class PlanLocalReconciliation(
    val exactLocalTrackIds: List<TrackId>,
    val unresolved: List<PlannedTrack>,
)
