/*
 * Converts share invites to and from a custom URI and holds the protocol's shared limits.
 * encodeInvite puts the version in the path and the text fields, URL-safe Base64 encoded, in the
 * query. decodeInvite reverses this, checking scheme, host, version and expiry. It throws on any
 * mismatch or missing field. Both methods must agree on the field names s, k, exp, r and ticket.
 */
package br.com.evsavo.ninaplayer.core.share

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

object ShareProtocol {
    const val VERSION = 1
    const val URI_SCHEME = "ninaplayer"
    const val URI_HOST = "share"
    const val DEFAULT_INVITE_TTL_SECONDS = 300L
    const val MAX_CONTROL_FRAME_BYTES = 1_048_576
    const val FILE_CHUNK_BYTES = 32 * 1024
    const val MAX_CATALOG_TRACKS = 20_000
    const val MAX_CATALOG_PLAYLISTS = 2_000

    fun encodeInvite(invite: ShareInvite): String {
        // Unpadded URL-safe Base64 keeps '&', '=' and '+' out of values, so decodeInvite can split
        // on '&' and the first '='.
        fun part(value: String) = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(value.toByteArray(StandardCharsets.UTF_8))
        return buildString {
            append("$URI_SCHEME://$URI_HOST/v${invite.protocolVersion}")
            append("?s=").append(part(invite.sessionId))
            append("&k=").append(part(invite.hostEphemeralPublicKey))
            // Expiry is written as a plain number rather than Base64, so decodeInvite parses it
            // with toLongOrNull.
            append("&exp=").append(invite.expiresAtEpochSeconds)
            append("&r=").append(part(invite.rendezvousBaseUrl))
            append("&ticket=").append(part(invite.rendezvousTicket))
        }
    }

    fun decodeInvite(
        raw: String,
        nowEpochSeconds: Long,
        endpointSecurity: ShareEndpointSecurity = ShareEndpointSecurity.HTTPS_ONLY
    ): ShareInvite {
        val uri = URI(raw.trim())
        require(uri.scheme == URI_SCHEME && uri.host == URI_HOST) { "Not a NinaPlayer share invite" }
        // For example, path "/v1" gives 1; a missing or non-numeric path fails through error().
        val version = uri.path.removePrefix("/v").toIntOrNull() ?: error("Missing share protocol version")
        require(version == VERSION) { "Unsupported NinaPlayer share protocol $version" }
        // Parts without '=' are dropped, and for a repeated name associate keeps the last value.
        val fields = uri.rawQuery.orEmpty().split('&')
            .filter { it.contains('=') }
            .associate { part -> part.split('=', limit = 2).let { it[0] to it[1] } }
        fun text(name: String): String {
            val encoded = fields[name] ?: throw IllegalArgumentException("Missing invite field $name")
            return String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)
        }
        val invite = ShareInvite(
            protocolVersion = version,
            sessionId = text("s"),
            hostEphemeralPublicKey = text("k"),
            expiresAtEpochSeconds = fields["exp"]?.toLongOrNull() ?: error("Missing invite expiry"),
            rendezvousBaseUrl = text("r"),
            rendezvousTicket = text("ticket"),
            endpointSecurity = endpointSecurity
        )
        // Checked only after decoding, and an expiry equal to now already counts as expired.
        require(invite.expiresAtEpochSeconds > nowEpochSeconds) { "Share invite expired" }
        return invite
    }
}
