/*
 * Checks the ephemeral key exchange in ShareCrypto. Each side derives session keys from its own
 * key pair, the other side's public key, a shared session string and its role. Host and guest must
 * get mirrored transmit and receive keys and the same six-character confirmation code. A message
 * sealed with encryptControl must open only with the matching key, the same number and unaltered
 * bytes.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareCrypto
import br.com.evsavo.ninaplayer.core.share.ShareEphemeralIdentity
import br.com.evsavo.ninaplayer.core.share.ShareRole
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ShareCryptoTest {
    private val host = ShareCrypto.generateIdentity()
    private val guest = ShareCrypto.generateIdentity()

    /**
     * The remote key is passed through its base64url text form before it is parsed. Every call
     * shares the default session string unless the caller gives another.
     */
    private fun keys(own: ShareEphemeralIdentity, remote: ShareEphemeralIdentity, role: ShareRole, session: String = "session-0123456789") =
        ShareCrypto.deriveSessionKeys(own.keyPair.private, own.keyPair.public, ShareCrypto.parsePublicKey(remote.publicKeyBase64Url), session, role)

    @Test
    fun bothSidesDeriveMirroredKeysAndOneCode() {
        val hostKeys = keys(host, guest, ShareRole.HOST)
        val guestKeys = keys(guest, host, ShareRole.GUEST)
        assertArrayEquals(hostKeys.transmitKey, guestKeys.receiveKey)
        assertArrayEquals(hostKeys.receiveKey, guestKeys.transmitKey)
        assertEquals(hostKeys.confirmationCode, guestKeys.confirmationCode)
        assertEquals(6, hostKeys.confirmationCode.length)
        val sealed = ShareCrypto.encryptControl(hostKeys.transmitKey, 7, "offer".toByteArray())
        assertEquals("offer", String(ShareCrypto.decryptControl(guestKeys.receiveKey, 7, sealed)))
    }

    @Test
    fun swappedKeyOrAlteredMessageIsDetected() {
        val hostKeys = keys(host, guest, ShareRole.HOST)
        val intruder = ShareCrypto.generateIdentity()
        // Putting an intruder's key in place of the host's changes the guest's confirmation code,
        // and so does a different session string on the next line.
        assertNotEquals(hostKeys.confirmationCode, keys(guest, intruder, ShareRole.GUEST).confirmationCode)
        assertNotEquals(hostKeys.confirmationCode, keys(guest, host, ShareRole.GUEST, "session-other-9876543").confirmationCode)
        val sealed = ShareCrypto.encryptControl(hostKeys.transmitKey, 3, "answer".toByteArray())
        val guestKeys = keys(guest, host, ShareRole.GUEST)
        // The number given to decryptControl must equal the one given to encryptControl, so 4
        // against 3 fails. Using the guest's transmit key instead of its receive key also fails.
        assertThrows(Exception::class.java) { ShareCrypto.decryptControl(guestKeys.receiveKey, 4, sealed) }
        assertThrows(Exception::class.java) { ShareCrypto.decryptControl(guestKeys.transmitKey, 3, sealed) }
        // Flipping the lowest bit of the first sealed byte must make decryption fail.
        sealed[0] = (sealed[0].toInt() xor 1).toByte()
        assertThrows(Exception::class.java) { ShareCrypto.decryptControl(guestKeys.receiveKey, 3, sealed) }
    }
}
