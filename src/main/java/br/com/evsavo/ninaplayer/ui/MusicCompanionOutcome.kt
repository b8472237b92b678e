/*
 * Applies a companion action proposal through the coordinator's apply method and returns the
 * result; musicCompanionAsk calls it inside an IO context.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal

internal suspend fun musicCompanionOutcome(
    actions: br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator,
    proposal: CompanionActionProposal,
): CompanionActionResult = actions.apply(proposal)
