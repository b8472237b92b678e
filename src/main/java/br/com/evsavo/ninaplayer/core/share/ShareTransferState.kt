/*
 * Lists the lifecycle stages a share transfer job passes through.
 */
package br.com.evsavo.ninaplayer.core.share

enum class ShareTransferState {
    OFFERED,
    REQUESTED,
    TRANSFERRING,
    PAUSED_SESSION,
    VERIFYING,
    PUBLISHING,
    READY,
    CANCELLED,
    FAILED,
}
