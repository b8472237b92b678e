/*
 * Runs the confirmed delete on the IO dispatcher, then hands the handler the original proposal
 * paired with the outcome.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmDeleteResult(
    handleActionResult: (
        proposal: CompanionActionProposal,
        result: CompanionActionResult,
    ) -> Unit,
    confirmation: CompanionActionResult.DeleteConfirmationRequired,
    actions: br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator,
) {
    val outcome = withContext(Dispatchers.IO) {
        confirmDeleteOutcome(actions, confirmation)
    }
    // This runs only after withContext returns, so the handler is invoked in the caller's context
    // rather than on IO.
    handleActionResult(confirmation.proposal, outcome)
}
