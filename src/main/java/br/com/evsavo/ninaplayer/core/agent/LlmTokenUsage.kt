/*
 * Optional token counts for one model call; construction rejects any negative count, and a total
 * is derived when none was given.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LlmTokenUsage(
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val totalTokens: Long? = null,
    val cachedInputTokens: Long? = null,
    val reasoningTokens: Long? = null,
    val providerReported: Boolean = true
) {
    init {
        listOf(inputTokens, outputTokens, totalTokens, cachedInputTokens, reasoningTokens)
            .filterNotNull()
            .forEach { require(it >= 0) { "token counts must be non-negative" } }
    }

    /**
     * Falls back to input plus output only when both are present, e.g. 120 + 30 = 150; otherwise
     * null.
     */
    val resolvedTotalTokens: Long?
        get() = totalTokens ?: if (inputTokens != null && outputTokens != null) inputTokens + outputTokens else null
}
