/*
 * Result of a retry plan; the planner sets retryAtMillis only for RETRY.
 */
package br.com.evsavo.ninaplayer.core.download

data class DownloadRetryDecision(
    val disposition: RetryDisposition,
    val retryAtMillis: Long? = null,
)
