/*
 * Decides whether a download job may move between two DownloadJobState values, using a fixed table
 * of allowed next states for each state. Staying in the same state is always allowed, READY and
 * CANCELLED accept no other move, and FAILED can only go back to QUEUED or to CANCELLED.
 */
package br.com.evsavo.ninaplayer.core.download

object DownloadStateMachine {
    /**
     * READY and CANCELLED end a job, so no transition out of them is allowed after the same-state
     * check.
     */
    private val terminal = setOf(DownloadJobState.READY, DownloadJobState.CANCELLED)

    fun canTransition(from: DownloadJobState, to: DownloadJobState): Boolean {
        // Same-state moves pass first, so repeating an unchanged state is never rejected, even for
        // READY or CANCELLED.
        if (from == to) return true
        if (from in terminal) return false
        return when (from) {
            DownloadJobState.QUEUED -> to in setOf(
                DownloadJobState.WAITING_POLICY,
                DownloadJobState.RESOLVING,
                DownloadJobState.DOWNLOADING,
                DownloadJobState.PAUSED_BY_USER,
                DownloadJobState.PAUSED_BY_POLICY,
                DownloadJobState.CANCELLED,
                DownloadJobState.FAILED,
            )
            DownloadJobState.WAITING_POLICY -> to in setOf(
                DownloadJobState.QUEUED,
                DownloadJobState.DOWNLOADING,
                DownloadJobState.PAUSED_BY_USER,
                DownloadJobState.CANCELLED,
                DownloadJobState.FAILED,
            )
            DownloadJobState.RESOLVING, DownloadJobState.DOWNLOADING -> to in setOf(
                DownloadJobState.PAUSED_BY_USER,
                DownloadJobState.PAUSED_BY_POLICY,
                DownloadJobState.DOWNLOADED_SOURCE,
                DownloadJobState.CANCELLED,
                DownloadJobState.FAILED,
            )
            DownloadJobState.PAUSED_BY_POLICY -> to in setOf(
                DownloadJobState.QUEUED,
                DownloadJobState.DOWNLOADING,
                DownloadJobState.PAUSED_BY_USER,
                DownloadJobState.CANCELLED,
                DownloadJobState.FAILED,
            )
            // A user pause can only be left by requeueing or cancelling, so it cannot jump
            // straight back to DOWNLOADING.
            DownloadJobState.PAUSED_BY_USER -> to in setOf(
                DownloadJobState.QUEUED,
                DownloadJobState.CANCELLED,
            )
            DownloadJobState.DOWNLOADED_SOURCE -> to in setOf(
                DownloadJobState.TRANSCODING,
                DownloadJobState.CANCELLED,
                DownloadJobState.FAILED,
            )
            DownloadJobState.TRANSCODING -> to in setOf(
                DownloadJobState.READY,
                DownloadJobState.CANCELLED,
                DownloadJobState.FAILED,
            )
            DownloadJobState.FAILED -> to in setOf(DownloadJobState.QUEUED, DownloadJobState.CANCELLED)
            // The terminal check above means this branch is never reached, but it keeps the when
            // exhaustive over the enum.
            DownloadJobState.READY, DownloadJobState.CANCELLED -> false
        }
    }
}
