/*
 * Sealed outcomes for carrying out a companion action, so callers branch exhaustively between
 * success, failure, and two kinds of delete confirmation: one in-app with a delete plan and one
 * through a system PendingIntent.
 */
package br.com.evsavo.ninaplayer.agent

import android.app.PendingIntent
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import br.com.evsavo.ninaplayer.core.library.TrackDeletePlan

sealed interface CompanionActionResult {
    data class Applied(
        val message: String,
        val removeCurrentFromQueue: Boolean = false,
    ) : CompanionActionResult

    data class DeleteConfirmationRequired(
        val proposal: CompanionActionProposal,
        val plan: TrackDeletePlan,
        val message: String,
    ) : CompanionActionResult

    data class SystemDeleteConfirmationRequired(
        val proposal: CompanionActionProposal,
        val request: PendingIntent,
    ) : CompanionActionResult

    data class Failed(val message: String) : CompanionActionResult
}
