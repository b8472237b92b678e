/*
 * Passes the proposal carried by a delete-confirmation result to the coordinator's confirmDelete
 * and returns its result unchanged.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.agent.CompanionActionResult

internal suspend fun confirmDeleteOutcome(
    actions: br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator,
    confirmation: CompanionActionResult.DeleteConfirmationRequired,
): CompanionActionResult = actions.confirmDelete(confirmation.proposal)
