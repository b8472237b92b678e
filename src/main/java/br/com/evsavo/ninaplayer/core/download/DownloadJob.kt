/*
 * Immutable record of one download job: its id, source, state, policy, progress, attempt
 * bookkeeping, last failure and timestamps, with defaults for a fresh queued job.
 */
package br.com.evsavo.ninaplayer.core.download

import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind

data class DownloadJob(
    val id: DownloadJobId,
    val source: DownloadSource,
    val state: DownloadJobState = DownloadJobState.QUEUED,
    val policy: DownloadPolicy = DownloadPolicy(),
    val intent: DownloadIntent = DownloadIntent.USER_REQUESTED,
    val progress: DownloadProgress = DownloadProgress(),
    val sourceMetadata: DownloadSourceMetadata? = null,
    val attemptCount: Int = 0,
    val nextAttemptAtMillis: Long? = null,
    val pauseReason: DownloadPauseReason? = null,
    val lastFailureKind: FailureKind? = null,
    val lastError: String? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
) {
    /**
     * Construction throws IllegalArgumentException on a negative attemptCount or on
     * updatedAtMillis earlier than createdAtMillis; equal timestamps, such as both 1000, pass.
     */
    init {
        require(attemptCount >= 0)
        require(updatedAtMillis >= createdAtMillis)
    }
}
