package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.LlmAnswer
import br.com.evsavo.ninaplayer.core.agent.LlmFailure

/** Typed result of a call to the agent engine service. */
sealed interface AgentCallResult {
    /**
     * usageRecorded is false when an answer arrived but saving its usage failed.
     */
    data class Success(
        val answer: LlmAnswer,
        val usageRecorded: Boolean = true,
    ) : AgentCallResult

    data class Failure(
        val failure: LlmFailure,
    ) : AgentCallResult
}
