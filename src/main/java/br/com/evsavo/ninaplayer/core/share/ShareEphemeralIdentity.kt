package br.com.evsavo.ninaplayer.core.share

import java.security.KeyPair

/**
 * A key pair made for one session; only the public half, X.509-encoded in unpadded Base64url,
 * leaves the device.
 */
class ShareEphemeralIdentity(
    val keyPair: KeyPair,
    val publicKeyBase64Url: String,
)
