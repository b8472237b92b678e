/*
 * Decides whether a transcode job may move between two states: a self-move is always allowed,
 * READY and CANCELLED accept no other state, and FAILED can only go to QUEUED or CANCELLED.
 */
package br.com.evsavo.ninaplayer.core.transcode

object TranscodeStateMachine {
    fun canTransition(from: TranscodeJobState, to: TranscodeJobState): Boolean {
        // Same-state moves pass first, so READY to READY returns true despite the terminal check
        // below.
        if (from == to) return true
        if (from == TranscodeJobState.READY || from == TranscodeJobState.CANCELLED) return false
        return when (from) {
            TranscodeJobState.QUEUED -> to in setOf(
                TranscodeJobState.TRANSCODING,
                TranscodeJobState.CANCELLED,
                TranscodeJobState.FAILED,
            )

            TranscodeJobState.TRANSCODING -> to in setOf(
                TranscodeJobState.PUBLISHING,
                TranscodeJobState.QUEUED,
                TranscodeJobState.CANCELLED,
                TranscodeJobState.FAILED,
            )

            TranscodeJobState.PUBLISHING -> to in setOf(
                TranscodeJobState.READY,
                TranscodeJobState.QUEUED,
                TranscodeJobState.CANCELLED,
                TranscodeJobState.FAILED,
            )

            TranscodeJobState.FAILED -> to in setOf(
                TranscodeJobState.QUEUED,
                TranscodeJobState.CANCELLED,
            )
            // Unreachable after the early return; listed so the when stays exhaustive.
            TranscodeJobState.READY,
            TranscodeJobState.CANCELLED,
            -> false
        }
    }
}
