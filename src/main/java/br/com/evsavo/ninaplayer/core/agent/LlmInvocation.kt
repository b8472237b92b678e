/*
 * Holds everything needed for one model request; the context text is optional and defaults to
 * null.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LlmInvocation(
    val requestId: String,
    val scenario: LlmScenario,
    val selection: LlmSelection,
    val userText: String,
    val systemText: String,
    val contextText: String? = null,
)
