package br.com.evsavo.ninaplayer.share

import android.graphics.Bitmap
import android.os.Looper
import br.com.evsavo.ninaplayer.core.share.ShareCrypto
import br.com.evsavo.ninaplayer.core.share.ShareInvite
import br.com.evsavo.ninaplayer.core.share.ShareProtocol
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.ShareFixtures
import br.com.evsavo.ninaplayer.host.ShareGuestPhone
import br.com.evsavo.ninaplayer.host.ShareHost
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Two phones: this test's app hosts, a second app in its own process (ShareGuestPhone) joins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareSessionJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hostEvents = CopyOnWriteArrayList<JSONObject>()
    private lateinit var client: ShareEngineClient

    @Before
    fun setUp() {
        LibraryHost.freshProcess(app)
        ShareHost.serveLoopback(app)
        ShareHost.start(app)
        val music = SqliteMusicRepository(app)
        val ids = listOf("Mar" to 200_000, "Rio" to 100_000, "Lua" to 60_000).map { (title, size) -> ShareFixtures.seed(app, title, size) }
        ShareFixtures.seed(app, "Sol", 4_000_000)
        if (music.snapshot().playlists.none { it.name == "Viagem" }) music.applyPlaylistMutation(PlaylistMutation.Create(LibraryIds.playlist(), "Viagem", null, ids))
        client = ShareEngineClient(app).apply { addListener { hostEvents += JSONObject(it) } }
        guest.command("configure ${ShareHost.rendezvous.url} ${ShareHost.relay.url}")
    }

    @After
    fun tearDown() {
        client.closeSession()
        client.close()
    }

    @Test
    fun guestScansTheInviteAndBothSeeTheOthersCatalog() {
        guest.command("seed Nuvem 50000")
        connect()
        val guestCatalog = guest.await("REMOTE_CATALOG").getJSONObject("catalog").toString()
        listOf("Sol", "Mar", "Rio", "Lua", "Viagem").forEach { assertTrue(it, guestCatalog.contains("\"$it\"")) }
        assertTrue(await("REMOTE_CATALOG").getJSONObject("catalog").toString().contains("\"Nuvem\""))
    }

    @Test
    fun requestedTrackArrivesCheckedInTheLibraryAndResumesAfterAnInterruption() {
        connect()
        val sol = remoteId("Sol")
        guest.command("interrupt 1000000")
        guest.command("tracks $sol")
        await("STATE") { it.optString("state") == "CLOSED" }
        assertTrue(!guest.command("library").contains("SHARED_PEER ${sha("Sol", 4_000_000)}"))
        connect()
        // The new session's catalog arrives before a request can name its tracks.
        guest.command("tracks ${remoteId("Sol")}")
        guest.await("TRACK_READY") { it.optString("title") == "Sol" }
        val firstSent = hostEvents.first { it.type == "TRANSFER_PROGRESS" }.body.getLong("bytes")
        assertTrue("resumed at $firstSent", firstSent > 1_000_000)
        val library = guest.command("library")
        assertTrue(library, library.contains("SHARED_PEER ${sha("Sol", 4_000_000)} content:"))
        assertTrue(library, library.replace("\\/", "/").contains("Music/MP3/ ${sha("Sol", 4_000_000)}"))
    }

    @Test
    fun requestedPlaylistIsReconciledCompletedAndCreated() {
        guest.command("seed Mar 200000")
        connect()
        guest.command("playlist ${remoteId("Viagem", "playlists")}")
        val reconciled = guest.await("PLAYLIST_RECONCILED")
        assertEquals(1, reconciled.getInt("alreadyLocal"))
        assertEquals(2, reconciled.getInt("missing"))
        assertEquals(3, guest.await("PLAYLIST_READY").getInt("trackCount"))
        assertTrue(guest.command("library").contains("{\"name\":\"Viagem\",\"titles\":[\"Mar\",\"Rio\",\"Lua\"]}"))
    }

    @Test
    fun closingEndsBothSidesAndExpiredOrTamperedInvitesAreRefused() {
        connect()
        client.closeSession()
        guest.await("STATE") { it.optString("state") == "CLOSED" }
        // What the ended session still reports settles within a poll or two.
        Thread.sleep(1500)
        guest.events.clear()

        val invite = ShareProtocol.decodeInvite(hostInvite(), System.currentTimeMillis() / 1000)
        val expired = ShareProtocol.encodeInvite(invite.copy(expiresAtEpochSeconds = System.currentTimeMillis() / 1000 - 1))
        guest.command("join $expired")
        assertEquals("Share invite expired", guest.await("ERROR") { it.optString("stage") == "join" }.getString("message"))
        guest.events.clear()
        val tampered = ShareProtocol.encodeInvite(invite.copy(hostEphemeralPublicKey = ShareCrypto.generateIdentity().publicKeyBase64Url))
        guest.command("join $tampered")
        guest.await("ERROR")
        assertTrue(guest.events.none { it.type == "PEER" })
    }

    private fun hostInvite(): String {
        hostEvents.clear()
        client.host("Ana")
        return await("INVITE").getString("uri")
    }

    private fun connect() {
        guest.events.clear()
        val png = File.createTempFile("share-invite", ".png").apply { deleteOnExit() }
        png.outputStream().use { ShareQr.render(hostInvite(), 720).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals("ok", guest.command("scan ${png.path}"))
        assertEquals("NinaPlayer", await("PEER").getString("alias"))
        assertEquals("Ana", guest.await("PEER").getString("alias"))
    }

    private fun remoteId(name: String, section: String = "tracks"): String {
        val items = guest.await("REMOTE_CATALOG").getJSONObject("catalog").getJSONArray(section)
        return (0 until items.length()).map(items::getJSONObject).first { it.optString("title", it.optString("name")) == name }.getString("id")
    }

    private fun sha(title: String, size: Int) = ShareFixtures.sha256(ShareFixtures.bytes(title, size))

    private fun await(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        waitFor(type) { hostEvents.firstOrNull { it.type == type && match(it.body) }?.body }

    private fun GuestPhone.await(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        waitFor("guest $type") { events.firstOrNull { it.type == type && match(it.body) }?.body }

    private fun <T> waitFor(what: String, found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            Thread.sleep(50)
        }
        error("no $what; host $hostEvents guest ${guest.events}")
    }

    private val JSONObject.type get() = getString("type")
    private val JSONObject.body get() = getJSONObject("body")

    /** The second app, its own Robolectric process, driven one command a line. */
    class GuestPhone(keyStore: File) : AutoCloseable {
        val events = CopyOnWriteArrayList<JSONObject>()
        private val results = LinkedBlockingQueue<String>()
        private val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Xmx1g",
            // Robolectric moves the descriptor of files that Android code opens.
            "--add-opens=java.base/java.io=ALL-UNNAMED",
            "-Drobolectric.usePreinstrumentedJars=false", "-Dninaplayer.emulatorHost=127.0.0.1",
            "-Djavax.net.ssl.trustStore=${keyStore.path}", "-Djavax.net.ssl.trustStoreType=PKCS12",
            "-Djavax.net.ssl.trustStorePassword=${ShareRendezvousStub.PASSWORD}",
            "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
            "org.junit.runner.JUnitCore", ShareGuestPhone::class.java.name,
        ).redirectErrorStream(true).start()
        private val input = process.outputStream.bufferedWriter()

        init {
            Thread {
                process.inputStream.bufferedReader().forEachLine { output ->
                    // JUnit's progress dots may lead a line.
                    val line = output.trimStart('.')
                    when {
                        line.startsWith("EVENT ") -> events += JSONObject(line.removePrefix("EVENT "))
                        line.startsWith("RESULT ") -> results.put(line.removePrefix("RESULT "))
                        else -> System.err.println("guest: $line")
                    }
                }
            }.apply { isDaemon = true; start() }
        }

        fun command(line: String): String {
            input.write(line + "\n")
            input.flush()
            return results.poll(900, TimeUnit.SECONDS) ?: error("guest did not answer $line")
        }

        override fun close() {
            runCatching { input.close() }
            process.waitFor(20, TimeUnit.SECONDS)
            process.destroy()
        }
    }

    companion object {
        private val guest by lazy { GuestPhone(ShareHost.keyStore) }

        @AfterClass
        @JvmStatic
        fun stopGuest() = guest.close()
    }
}
