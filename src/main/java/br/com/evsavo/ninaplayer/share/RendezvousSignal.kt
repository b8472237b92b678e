package br.com.evsavo.ninaplayer.share

/**
 * One encrypted signalling message; the payload is AES-GCM output in unpadded Base64url.
 */
internal data class RendezvousSignal(
    val sequence: Long,
    val payloadBase64Url: String,
)
