/*
 * Call counts and token totals gathered for one provider, identified by providerId.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LlmProviderUsageSummary(
    val providerId: String,
    val calls: Int,
    val callsWithMetrics: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val totalTokens: Long,
    val cachedInputTokens: Long,
    val reasoningTokens: Long,
)
