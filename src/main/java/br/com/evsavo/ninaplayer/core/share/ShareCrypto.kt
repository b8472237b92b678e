package br.com.evsavo.ninaplayer.core.share

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Ephemeral P-256 ECDH between host and guest, HKDF-SHA256 into one key per direction and a
 * six-digit confirmation code, and AES-256-GCM for the signalling messages.
 */
object ShareCrypto {
    private const val LABEL = "ninaplayer-share-v1"

    fun generateIdentity(): ShareEphemeralIdentity {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        return ShareEphemeralIdentity(pair, Base64.getUrlEncoder().withoutPadding().encodeToString(pair.public.encoded))
    }

    fun parsePublicKey(base64Url: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(base64Url)))

    /**
     * Both sides bind the same transcript (session id, host key, guest key), so the host's transmit
     * key is the guest's receive key and the confirmation codes agree only when no key was swapped.
     */
    fun deriveSessionKeys(
        privateKey: PrivateKey,
        publicKey: PublicKey,
        remotePublicKey: PublicKey,
        sessionId: String,
        role: ShareRole,
    ): ShareSessionKeys {
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(privateKey)
            doPhase(remotePublicKey, true)
            generateSecret()
        }
        val (hostKey, guestKey) = if (role == ShareRole.HOST) publicKey to remotePublicKey else remotePublicKey to publicKey
        val transcript = MessageDigest.getInstance("SHA-256").run {
            update(sessionId.toByteArray(Charsets.UTF_8)); update(hostKey.encoded); digest(guestKey.encoded)
        }
        val prk = hmac(MessageDigest.getInstance("SHA-256").digest("$LABEL|$sessionId".toByteArray(Charsets.UTF_8)), secret)
        val hostToGuest = expand(prk, transcript, "host-to-guest")
        val guestToHost = expand(prk, transcript, "guest-to-host")
        val confirm = ByteBuffer.wrap(expand(prk, transcript, "confirmation")).int.toLong() and 0xFFFFFFFFL
        return ShareSessionKeys(
            transmitKey = if (role == ShareRole.HOST) hostToGuest else guestToHost,
            receiveKey = if (role == ShareRole.HOST) guestToHost else hostToGuest,
            confirmationCode = "%06d".format(confirm % 1_000_000L),
        )
    }

    fun encryptControl(key: ByteArray, sequence: Long, plain: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, sequence).doFinal(plain)

    /**
     * Throws when the key, the sequence or a byte of the message differs from the sender's.
     */
    fun decryptControl(key: ByteArray, sequence: Long, encrypted: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, sequence).doFinal(encrypted)

    // The sequence is the nonce: each direction has its own key and never repeats a sequence.
    private fun cipher(mode: Int, key: ByteArray, sequence: Long): Cipher {
        require(sequence >= 0)
        val nonce = ByteBuffer.allocate(12).putInt(0).putLong(sequence).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(LABEL.toByteArray(Charsets.UTF_8))
        }
    }

    // HKDF-Expand (RFC 5869) for one 32-byte block.
    private fun expand(prk: ByteArray, transcript: ByteArray, purpose: String): ByteArray =
        hmac(prk, transcript + "$LABEL|$purpose".toByteArray(Charsets.UTF_8) + byteArrayOf(1))

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
}
