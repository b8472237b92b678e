/*
 * Validates an invitation on construction, so any ShareInvite instance already holds the current
 * protocol version, a bounded session id, a non-blank host key, an HTTPS or lab-only emulator HTTP
 * endpoint and a ticket of at least 32 characters; any violation throws IllegalArgumentException.
 */
package br.com.evsavo.ninaplayer.core.share

data class ShareInvite(
    val protocolVersion: Int = ShareProtocol.VERSION,
    val sessionId: String,
    val hostEphemeralPublicKey: String,
    val expiresAtEpochSeconds: Long,
    val rendezvousBaseUrl: String,
    val rendezvousTicket: String,
    val endpointSecurity: ShareEndpointSecurity = ShareEndpointSecurity.HTTPS_ONLY,
) {
    init {
        require(protocolVersion == ShareProtocol.VERSION) {
            "Unsupported NinaPlayer share protocol $protocolVersion"
        }
        // Factory session ids are 18 random bytes, which encode to 24 characters and fall inside
        // this range.
        require(sessionId.length in 16..128)
        require(hostEphemeralPublicKey.isNotBlank())
        // Plain HTTP is only accepted for the Android emulator host loopback in lab mode.
        require(
            rendezvousBaseUrl.startsWith("https://") ||
                endpointSecurity == ShareEndpointSecurity.EMULATOR_LAB_HTTP &&
                rendezvousBaseUrl.matches(Regex("^http://${Regex.escape(ShareEndpointSecurity.emulatorHostAddress)}:[0-9]{1,5}$"))
        ) { "Rendezvous must use HTTPS" }
        require(rendezvousTicket.length >= 32)
    }
}
