/*
 * Retry limits and backoff timings. The init checks reject a zero attempt limit, an initial
 * backoff that is not positive, or a cap below the initial backoff.
 */
package br.com.evsavo.ninaplayer.core.download

data class DownloadRetryPolicy(
    val maxAttempts: Int = 6,
    val initialBackoffMillis: Long = 30_000,
    val maxBackoffMillis: Long = 30 * 60_000L,
    val rateLimitMinimumBackoffMillis: Long = 5 * 60_000L,
) {
    init {
        require(maxAttempts >= 1)
        require(initialBackoffMillis > 0)
        require(maxBackoffMillis >= initialBackoffMillis)
    }
}
