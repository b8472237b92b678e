/*
 * Lists the lifecycle states a share session can be in.
 */
package br.com.evsavo.ninaplayer.core.share

enum class ShareSessionState {
    INVITING,
    JOINING,
    HANDSHAKING,
    CONNECTED,
    CLOSED,
    EXPIRED,
    FAILED
}
