/*
 * Runs one delete proposal as a suspend call: the outcome is computed on the IO dispatcher, then
 * passed with the same proposal to a handler held in a shared reference.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator
import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a confirmed delete proposal off the main thread and hands its outcome
 * to the panel's result handler.
 */
internal class DeleteProposalAction(
    private val handleActionResult: Ref.ObjectRef<(proposal: CompanionActionProposal, outcome: CompanionActionResult) -> Unit>,
    private val proposal: CompanionActionProposal,
    private val actions: CompanionActionCoordinator,
) {
    suspend fun invoke() {
        val outcome = withContext(Dispatchers.IO) { proposalOutcome(actions, proposal) }
        // The handler is read only after the IO work returns, so it may be assigned late; if it is
        // still null, this throws instead of calling it.
        val handle = handleActionResult.element
            ?: throw UninitializedPropertyAccessException("lateinit property handleActionResult has not been initialized")
        handle(proposal, outcome)
    }
}
