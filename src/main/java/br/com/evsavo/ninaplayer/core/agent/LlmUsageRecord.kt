/*
 * One request's provider, model, scenario, creation time and token usage, which may be null.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LlmUsageRecord(
    val requestId: String,
    val scenario: LlmScenario,
    val providerId: String,
    val model: String,
    val usage: LlmTokenUsage?,
    val createdAtEpochMillis: Long
)
