/*
 * Checks ShareTransferStateMachine.canTransition for share transfers. An interrupted or failed
 * transfer must go back to REQUESTED before moving on. A file in VERIFYING or PUBLISHING can only
 * advance and cannot be cancelled. READY and CANCELLED allow no transition at all.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareTransferState
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.CANCELLED
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.FAILED
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.PAUSED_SESSION
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.PUBLISHING
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.READY
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.REQUESTED
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.TRANSFERRING
import br.com.evsavo.ninaplayer.core.share.ShareTransferState.VERIFYING
import br.com.evsavo.ninaplayer.core.share.ShareTransferStateMachine.canTransition
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareTransferStateMachineTest {
    @Test
    fun interruptedAndFailedTransfersMayBeRequestedAgain() {
        assertTrue(canTransition(TRANSFERRING, PAUSED_SESSION) && canTransition(PAUSED_SESSION, REQUESTED))
        assertTrue(canTransition(FAILED, REQUESTED) && canTransition(REQUESTED, TRANSFERRING))
        // A paused transfer cannot resume TRANSFERRING directly; it has to be requested again.
        assertFalse(canTransition(PAUSED_SESSION, TRANSFERRING))
    }

    @Test
    fun checkedFilesOnlyMoveForwardAndEndsAreFinal() {
        assertTrue(canTransition(VERIFYING, PUBLISHING) && canTransition(PUBLISHING, READY))
        assertFalse(canTransition(VERIFYING, CANCELLED) || canTransition(PUBLISHING, CANCELLED))
        // A transfer cannot reach READY straight from TRANSFERRING, skipping verification and
        // publishing.
        assertFalse(canTransition(TRANSFERRING, READY))
        for (to in ShareTransferState.values()) {
            // The loop covers every state, including READY and CANCELLED themselves as targets.
            assertFalse(canTransition(READY, to) || canTransition(CANCELLED, to))
            canTransition(to, READY)
        }
    }
}
