/*
 * Usage totals across calls, including how many calls carried metrics, plus per-provider
 * summaries; every field defaults to zero or empty.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LlmUsageSnapshot(
    val calls: Int = 0,
    val callsWithMetrics: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val totalTokens: Long = 0,
    val cachedInputTokens: Long = 0,
    val reasoningTokens: Long = 0,
    val byProvider: List<LlmProviderUsageSummary> = emptyList()
)
