/*
 * Names the two directions a share transfer can take: sending or receiving.
 */
package br.com.evsavo.ninaplayer.core.share

enum class ShareTransferDirection {
    SEND,
    RECEIVE,
}
