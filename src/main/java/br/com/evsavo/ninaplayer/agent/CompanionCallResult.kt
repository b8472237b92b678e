/*
 * Holds one companion call's result: either a companion turn paired with the model's answer, or an
 * LLM failure, which callers must handle.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.LlmAnswer
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.MusicCompanionTurn

sealed interface CompanionCallResult {
    data class Success(
        val turn: MusicCompanionTurn,
        val answer: LlmAnswer,
    ) : CompanionCallResult

    data class Failure(
        val failure: LlmFailure,
    ) : CompanionCallResult
}
