/*
 * Checks whether a share transfer may move from one state to another by looking up the target in a
 * fixed table of allowed targets for each source state.
 */
package br.com.evsavo.ninaplayer.core.share

object ShareTransferStateMachine {
    /**
     * getValue cannot throw here because every state has a table entry; a move to the same state,
     * such as TRANSFERRING to TRANSFERRING, returns false because no set holds its own key. FAILED
     * and PAUSED_SESSION restart only through REQUESTED.
     */
    fun canTransition(from: ShareTransferState, to: ShareTransferState): Boolean = to in allowed.getValue(from)

    // Target states reachable from each state; READY and CANCELLED are terminal.
    private val allowed = mapOf(
        ShareTransferState.OFFERED to setOf(ShareTransferState.REQUESTED, ShareTransferState.CANCELLED),
        ShareTransferState.REQUESTED to setOf(
            ShareTransferState.TRANSFERRING,
            ShareTransferState.CANCELLED,
            ShareTransferState.FAILED,
        ),
        ShareTransferState.TRANSFERRING to setOf(
            ShareTransferState.PAUSED_SESSION,
            ShareTransferState.VERIFYING,
            ShareTransferState.CANCELLED,
            ShareTransferState.FAILED,
        ),
        ShareTransferState.PAUSED_SESSION to setOf(
            ShareTransferState.REQUESTED,
            ShareTransferState.CANCELLED,
        ),
        ShareTransferState.VERIFYING to setOf(
            ShareTransferState.PUBLISHING,
            ShareTransferState.FAILED,
        ),
        ShareTransferState.PUBLISHING to setOf(ShareTransferState.READY, ShareTransferState.FAILED),
        ShareTransferState.FAILED to setOf(ShareTransferState.REQUESTED, ShareTransferState.CANCELLED),
        ShareTransferState.READY to emptySet(),
        ShareTransferState.CANCELLED to emptySet(),
    )
}
