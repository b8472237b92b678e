package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator
import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal

/**
 * The outcome of a delete that the system dialog has confirmed.
 */
internal suspend fun proposalOutcome(
    actions: CompanionActionCoordinator,
    proposal: CompanionActionProposal,
): CompanionActionResult = deleteLauncherOutcome(actions, proposal)
