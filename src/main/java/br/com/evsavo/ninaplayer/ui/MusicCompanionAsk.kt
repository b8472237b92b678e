/*
 * Sends one user question to the companion, along with the playback state, library snapshot and
 * earlier messages, and appends the reply to the JSON transcript state. A failure appends a system
 * message with the failure's user-facing text. A success appends an assistant message carrying
 * provider, model and usage. If that reply includes an action proposal, the action is applied on
 * the IO dispatcher and its result goes to handleActionResult. Every branch ends by clearing the
 * researching flag.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState

import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.agent.CompanionCallResult
import br.com.evsavo.ninaplayer.agent.MusicCompanionCoordinator
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import br.com.evsavo.ninaplayer.core.agent.CompanionChatMessage
import br.com.evsavo.ninaplayer.core.agent.CompanionChatRole
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.player.PlayerUiState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun musicCompanionAsk(
    companion: MusicCompanionCoordinator,
    question: String,
    nowPlaying: PlayerUiState,
    library: LibrarySnapshot,
    previousMessages: List<CompanionChatMessage>,
    transcriptJson: MutableState<String>,
    handleActionResult: (
        proposal: CompanionActionProposal,
        result: CompanionActionResult,
    ) -> Unit,
    actions: br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator,
    researching: MutableState<Boolean>,
) {
    when (val call = companion.ask(
        question = question,
        nowPlaying = nowPlaying,
        library = library,
        history = previousMessages,
    )) {
        is CompanionCallResult.Failure -> {
            // The transcript records the failure so the user sees why no answer arrived.
            transcriptJson.musicCompanionPanelAppend(
                CompanionChatMessage(
                    role = CompanionChatRole.SYSTEM,
                    text = call.failure.userMessagePtBr,
                ),
            )
            researching.musicCompanionPanelSetResearching(false)
        }
        is CompanionCallResult.Success -> {
            transcriptJson.musicCompanionPanelAppend(
                CompanionChatMessage(
                    role = CompanionChatRole.ASSISTANT,
                    text = call.turn.reply,
                    providerId = call.answer.providerId,
                    model = call.answer.model,
                    usage = call.answer.usage,
                ),
            )
            val proposal = call.turn.action
            // A reply without an action needs no further work, so the flag is cleared right away.
            if (proposal == null) {
                researching.musicCompanionPanelSetResearching(false)
            } else {
                // Applying the action runs on IO; the handler and flag update run after
                // withContext returns, back in the caller's context.
                val result = withContext(Dispatchers.IO) {
                    musicCompanionOutcome(actions, proposal)
                }
                handleActionResult(proposal, result)
                // The flag is not cleared until the action result has been handled.
                researching.musicCompanionPanelSetResearching(false)
            }
        }
    }
}
