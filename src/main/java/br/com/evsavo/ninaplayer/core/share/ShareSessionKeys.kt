/*
 * Per-session transmit and receive keys plus a confirmation code; generated equals compares the
 * arrays by reference.
 */
package br.com.evsavo.ninaplayer.core.share

@Suppress("ArrayInDataClass")
data class ShareSessionKeys(
    val transmitKey: ByteArray,
    val receiveKey: ByteArray,
    val confirmationCode: String
)
