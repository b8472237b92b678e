/*
 * Hands the proposal to the coordinator's finishSystemConfirmedDelete and returns its result as
 * is; unlike confirmDeleteResult, this function does no IO dispatch itself.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal

internal suspend fun deleteLauncherOutcome(
    actions: br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator,
    proposal: CompanionActionProposal,
): CompanionActionResult = actions.finishSystemConfirmedDelete(proposal)
