package br.com.evsavo.ninaplayer.core.share

@Suppress("ArrayInDataClass")
data class ShareFileChunk(
    val transferId: ShareTransferId,
    val offset: Long,
    val payload: ByteArray,
)
