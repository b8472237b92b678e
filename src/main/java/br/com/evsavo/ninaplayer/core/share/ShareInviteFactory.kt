/*
 * Builds a fresh invite by generating an identity through ShareCrypto, drawing a random session id
 * and ticket, and setting the expiry from the caller-supplied clock plus the TTL, then returns the
 * invite paired with that identity.
 */
package br.com.evsavo.ninaplayer.core.share

import java.security.SecureRandom
import java.util.Base64

object ShareInviteFactory {
    private val random = SecureRandom()

    fun create(
        rendezvousBaseUrl: String,
        nowEpochSeconds: Long,
        ttlSeconds: Long = ShareProtocol.DEFAULT_INVITE_TTL_SECONDS,
        endpointSecurity: ShareEndpointSecurity = ShareEndpointSecurity.HTTPS_ONLY,
    ): CreatedShareInvite {
        // The TTL is in seconds, so the accepted range is 60 to 3600.
        require(ttlSeconds in 60..60 * 60) { "Share invite TTL must be 1..60 minutes" }
        val identity = ShareCrypto.generateIdentity()
        val invite =
            ShareInvite(
                sessionId = token(18),
                hostEphemeralPublicKey = identity.publicKeyBase64Url,
                expiresAtEpochSeconds = nowEpochSeconds + ttlSeconds,
                rendezvousBaseUrl = rendezvousBaseUrl.trimEnd('/'),
                rendezvousTicket = token(24),
                endpointSecurity = endpointSecurity,
            )
        return CreatedShareInvite(invite, identity)
    }

    /**
     * URL-safe Base64 without padding gives 4 characters per 3 bytes: 18 bytes give 24 characters
     * and 24 bytes give 32, exactly the ticket minimum.
     */
    private fun token(bytes: Int): String {
        val value = ByteArray(bytes)
        random.nextBytes(value)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    }
}
