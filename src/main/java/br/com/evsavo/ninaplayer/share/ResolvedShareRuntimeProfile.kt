/*
 * Resolved settings for a share session: rendezvous address, invite lifetime and ICE servers.
 */
package br.com.evsavo.ninaplayer.share

data class ResolvedShareRuntimeProfile(
    val rendezvousBaseUrl: String,
    val inviteTtlSeconds: Long,
    val iceServers: List<ShareIceServer>,
    val configured: Boolean,
)
