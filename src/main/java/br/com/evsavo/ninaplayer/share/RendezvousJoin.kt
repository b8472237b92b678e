package br.com.evsavo.ninaplayer.share

/**
 * A guest's join as the rendezvous reports it to the host.
 */
internal data class RendezvousJoin(
    val guestPublicKey: String,
    val alias: String?,
)
