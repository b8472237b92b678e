/*
 * Checks the invite links of ShareProtocol. An invite from ShareInviteFactory encodes to a URI and
 * decodes back equal until it expires. A changed scheme, path version, rendezvous URL or expiry,
 * or a cut-off ticket, makes decoding throw. A last test checks that the relay data channel
 * reports failure when its TCP peer closes before the channel is ready.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareInviteFactory
import br.com.evsavo.ninaplayer.core.share.ShareProtocol
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.DataChannel

class ShareProtocolTest {
    private val now = 1_800_000_000L
    /**
     * 120 is the lifetime in seconds counted from now, so the invite decodes at now + 119 and is
     * refused at now + 120.
     */
    private val invite = ShareInviteFactory.create("https://rendezvous.example/", now, 120).invite

    @Test
    fun inviteSurvivesItsUriUntilItExpires() {
        val uri = ShareProtocol.encodeInvite(invite)
        assertEquals(invite, ShareProtocol.decodeInvite(uri, now + 119))
        assertThrows(IllegalArgumentException::class.java) { ShareProtocol.decodeInvite(uri, now + 120) }
    }

    @Test
    fun tamperedOrForeignInvitesAreRefused() {
        val uri = ShareProtocol.encodeInvite(invite)
        // The rendezvous URL sits in the URI as unpadded base64url after r=, so swapping that text
        // changes only the decoded address, here to plain http.
        val plainHttp = uri.replace(
            "r=" + part(invite.rendezvousBaseUrl),
            "r=" + part("http://rendezvous.example"),
        )
        // Appending x leaves the expiry unparseable, which surfaces as IllegalStateException
        // rather than IllegalArgumentException.
        val later = uri.replace("exp=${invite.expiresAtEpochSeconds}", "exp=${invite.expiresAtEpochSeconds}x")
        for (raw in listOf(plainHttp, uri.replace("/v1?", "/v2?"), uri.replace("ninaplayer://", "https://"), uri.substringBefore("&ticket="))) {
            assertThrows(raw, IllegalArgumentException::class.java) { ShareProtocol.decodeInvite(raw, now) }
        }
        assertThrows(IllegalStateException::class.java) { ShareProtocol.decodeInvite(later, now) }
    }

    @Test
    fun relayChannelFailsWhenTheRelayHangsUpBeforeReady() {
        System.setProperty("ninaplayer.emulatorHost", "127.0.0.1")
        // The relay listens on a free loopback port with a backlog of one. It accepts a single
        // connection, reads one line and closes the socket without replying. onFailure must then
        // count the latch down within ten seconds.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { relay ->
            val failed = CountDownLatch(1)
            DataChannel().connect("r15tcp://127.0.0.1:${relay.localPort}", "offer", "token", onReady = {}, onFailure = failed::countDown)
            relay.accept().use { it.getInputStream().bufferedReader().readLine() }
            assertTrue(failed.await(10, TimeUnit.SECONDS))
        }
    }

    private fun part(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
}
