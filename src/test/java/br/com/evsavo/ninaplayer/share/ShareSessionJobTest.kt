/*
 * Runs whole sharing sessions against a guest app whose JSON events and command answers arrive
 * over GuestPhone's pipes. Every session starts with connect: it draws the host's invite screen
 * into a PNG, has the guest scan it, and then waits for both sides to report the peer. Waits poll
 * the host's Compose texts or the guest's event list while advancing the main looper. The tests
 * cover the catalog exchange, a transfer resumed after a cut, playlist reconciliation, a request
 * of more than five hundred tracks, and the refusal of expired or altered invites.
 */
package br.com.evsavo.ninaplayer.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import br.com.evsavo.ninaplayer.ComposeProbe
import br.com.evsavo.ninaplayer.MainActivity
import br.com.evsavo.ninaplayer.core.share.ShareCrypto
import br.com.evsavo.ninaplayer.core.share.ShareInvite
import br.com.evsavo.ninaplayer.core.share.ShareProtocol
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.ShareFixtures
import br.com.evsavo.ninaplayer.host.ShareGuestPhone
import br.com.evsavo.ninaplayer.host.ShareHost
import br.com.evsavo.ninaplayer.host.startPlayerService
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.player.PlayerService
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.ui.OnboardingStore
import java.io.File
import java.time.Duration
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Two phones: this test's app hosts from its Share screen, a second app in its own process
 * (ShareGuestPhone) joins.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1200dp")
class ShareSessionJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var engine: ShareEngineService
    private lateinit var player: ServiceController<PlayerService>
    /**
     * Replaced by each showInvite, so host-screen waits always look at the most recently launched
     * activity.
     */
    private lateinit var screen: ComposeProbe

    @Before
    fun setUp() {
        LibraryHost.freshProcess(app)
        ShareHost.serveLoopback()
        engine = ShareHost.start(app)
        player = startPlayerService(app)
        OnboardingStore(app).complete()
        val music = SqliteMusicRepository(app)
        // Mar, Rio and Lua are seeded with these byte counts, and their ids make up Viagem. Sol,
        // at 4,000,000 bytes, stays outside the playlist and is the file the transfer test
        // requests.
        val ids = listOf("Mar" to 200_000, "Rio" to 100_000, "Lua" to 60_000).map { (title, size) -> ShareFixtures.seed(app, title, size) }
        ShareFixtures.seed(app, "Sol", 4_000_000)
        // Viagem is created only when no playlist of that name exists, so setup never adds a
        // second one.
        if (music.snapshot().playlists.none { it.name == "Viagem" }) music.applyPlaylistMutation(PlaylistMutation.Create(LibraryIds.playlist(), "Viagem", null, ids))
    }

    /** The app is closed and its last frame run; the service's end closes the session. */
    @After
    fun tearDown() {
        launched.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        engine.onDestroy()
        player.destroy()
    }

    @Test
    fun guestScansTheInviteAndBothSeeTheOthersCatalog() {
        // The guest seeds Nuvem before connecting, so Nuvem is in the catalog the guest sends and
        // must show on the host's screen.
        guest.command("seed Nuvem 50000")
        connect()
        val guestCatalog = guest.await("REMOTE_CATALOG").getJSONObject("catalog").toString()
        // Titles are matched with their quotes, so a name inside a longer string does not count.
        listOf("Sol", "Mar", "Rio", "Lua", "Viagem").forEach { assertTrue(it, guestCatalog.contains("\"$it\"")) }
        awaitScreen("Nuvem")
    }

    @Test
    fun requestedTrackArrivesCheckedInTheLibraryAndResumesAfterAnInterruption() {
        connect()
        val sol = remoteId("Sol")
        // The guest is told to interrupt with 1000000 before it requests Sol. Once the session
        // ends, Sol must not be in its library yet, and the next session's progress must start
        // above that count.
        guest.command("interrupt 1000000")
        guest.command("tracks $sol")
        awaitScreen("Sessão encerrada.")
        assertTrue(!guest.command("library").contains("SHARED_PEER ${sha("Sol", 4_000_000)}"))
        // connect clears the guest's events, so remoteId below reads the new session's catalog and
        // not the one from the ended session.
        connect()
        // The new session's catalog arrives before a request can name its tracks.
        guest.command("tracks ${remoteId("Sol")}")
        guest.await("TRACK_READY") { it.optString("title") == "Sol" }
        // This is the first progress event of the new session. A value above 1,000,000 shows that
        // the transfer resumed instead of starting again from zero.
        val resumedAt = guest.await("TRANSFER_PROGRESS").getLong("bytes")
        assertTrue("resumed at $resumedAt", resumedAt > 1_000_000)
        val library = guest.command("library")
        // The received file is listed as SHARED_PEER with its SHA-256 and a content: URI, and also
        // under Music/MP3/. The replace undoes JSON's escaped slashes.
        assertTrue(library, library.contains("SHARED_PEER ${sha("Sol", 4_000_000)} content:"))
        assertTrue(library, library.replace("\\/", "/").contains("Music/MP3/ ${sha("Sol", 4_000_000)}"))
    }

    @Test
    fun requestedPlaylistIsReconciledCompletedAndListedInTheLibrary() {
        // The guest already holds Mar with the same 200,000 bytes, so reconciliation finds 1 of
        // Viagem's 3 tracks local and 2 missing.
        guest.command("seed Mar 200000")
        guest.command("open")
        connect()
        guest.command("playlist ${remoteId("Viagem", "playlists")}")
        val reconciled = guest.await("PLAYLIST_RECONCILED")
        assertEquals(1, reconciled.getInt("alreadyLocal"))
        assertEquals(2, reconciled.getInt("missing"))
        assertEquals(3, guest.await("PLAYLIST_READY").getInt("trackCount"))
        assertTrue(guest.command("library").contains("{\"name\":\"Viagem\",\"titles\":[\"Mar\",\"Rio\",\"Lua\"]}"))
        // The Library open on the guest lists it without a restart.
        waitFor("Viagem in the guest's Library") { guest.command("screen").takeIf { it.contains("\"Viagem\"") } }
        // After the guest's next start, its library scan keeps the titles of the received files' tags.
        guest.command("restart")
        assertTrue(guest.command("library").contains("{\"name\":\"Viagem\",\"titles\":[\"Mar\",\"Rio\",\"Lua\"]}"))
    }

    @Test
    fun aRequestOfMoreThanFiveHundredTracksBringsTheLastOneToo() {
        // The guest has the first 500 (listed after the other tests' tracks); the 501st comes last.
        (1..501).forEach { ShareFixtures.seed(app, "Zona$it", 2_000) }
        // The guest gets Zona tracks with the same 2,000-byte size, 500 of them, so only Zona501
        // is new to it.
        guest.command("seeds Zona 2000 500")
        connect()
        val tracks = guest.await("REMOTE_CATALOG").getJSONObject("catalog").getJSONArray("tracks")
        // sortedBy on a Boolean is stable and puts false first, so only Zona501 moves, to the end
        // of the request.
        val ids = (0 until tracks.length()).map { tracks.getJSONObject(it).getString("title") }.filter { it.startsWith("Zona") }.sortedBy { it == "Zona501" }
        guest.command("tracks ${ids.joinToString(" ") { remoteId(it) }}")
        guest.await("TRACK_READY") { it.optString("title") == "Zona501" }
    }

    @Test
    fun closingEndsBothSidesAndExpiredOrTamperedInvitesAreRefused() {
        connect()
        guest.command("close")
        awaitScreen("Sessão encerrada.")
        // What the ended session still reports settles within a poll or two.
        Thread.sleep(1500)
        // Events from the closed session are dropped, so the join errors below cannot be confused
        // with old ones.
        guest.events.clear()

        // A fresh invite from the host screen is decoded and then re-encoded with one change, so
        // only the altered field differs.
        val invite = ShareProtocol.decodeInvite(readQr(showInvite()), System.currentTimeMillis() / 1000)
        val expired = ShareProtocol.encodeInvite(invite.copy(expiresAtEpochSeconds = System.currentTimeMillis() / 1000 - 1))
        guest.command("join $expired")
        assertEquals("Share invite expired", guest.await("ERROR") { it.optString("stage") == "join" }.getString("message"))
        guest.events.clear()
        // A newly generated key replaces the host's public key. The join must fail, and no PEER
        // event may appear.
        val tampered = ShareProtocol.encodeInvite(invite.copy(hostEphemeralPublicKey = ShareCrypto.generateIdentity().publicKeyBase64Url))
        guest.command("join $tampered")
        guest.await("ERROR")
        assertTrue(guest.events.none { it.type == "PEER" })
    }

    /**
     * Opens the Share screen from Home in a new MainActivity and presses "Mostrar código"; returns
     * a picture of the screen with the invite's QR code, as a camera would see it.
     */
    private fun showInvite(): File {
        // The activity is added to launched so tearDown closes it, and screen now points at it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also(launched::add).get()
        screen = ComposeProbe(activity)
        screen.clickText("Compartilhar músicas")
        awaitScreen("Mostrar código")
        screen.clickText("Mostrar código")
        awaitScreen("O convite expira sozinho.")
        val view = activity.window.decorView
        // The decor view is drawn into an ARGB bitmap at its laid-out size and saved as a lossless
        // PNG, which is deleted when the JVM exits.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return File.createTempFile("share-invite", ".png").apply { deleteOnExit(); outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun connect() {
        // Clearing first means every await below sees only this session's events.
        guest.events.clear()
        assertEquals("ok", guest.command("scan ${showInvite().path}"))
        awaitScreen("Aparelhos conectados ♫")
        assertEquals("NinaPlayer", guest.await("PEER").getString("alias"))
    }

    /**
     * requireNotNull throws IllegalArgumentException when decodeQr returns null, so an unreadable
     * picture fails the test here.
     */
    private fun readQr(png: File): String = requireNotNull(decodeQr(BitmapFactory.decodeFile(png.path)))

    private fun remoteId(name: String, section: String = "tracks"): String {
        // Reads the first REMOTE_CATALOG event since the last clear. Tracks carry a title and
        // playlists a name, which optString falls back to. first throws when no item matches.
        val items = guest.await("REMOTE_CATALOG").getJSONObject("catalog").getJSONArray(section)
        return (0 until items.length()).map(items::getJSONObject).first { it.optString("title", it.optString("name")) == name }.getString("id")
    }

    private fun sha(title: String, size: Int) = ShareFixtures.sha256(ShareFixtures.bytes(title, size))

    /**
     * takeIf turns false into null, which waitFor treats as not yet found.
     */
    private fun awaitScreen(text: String) = waitFor("\"$text\" on the host's screen") { screen.hasText(text).takeIf { it } }

    /**
     * Returns the body of the first event of that type that passes match. Events stay in the list,
     * so a later await can return the same one.
     */
    private fun GuestPhone.await(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        waitFor("guest $type") { events.firstOrNull { it.type == type && match(it.body) }?.body }

    private fun <T> waitFor(what: String, found: () -> T?): T {
        // Each round within two minutes of wall time advances the main looper by 50 ms of its
        // clock and checks found. It then sleeps 50 ms so the guest process and background threads
        // can progress. On timeout the message lists the host's texts and all guest events.
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            found()?.let { return it }
            Thread.sleep(50)
        }
        error("no $what; host ${screen.texts()} guest ${guest.events}")
    }

    private val JSONObject.type get() = getString("type")
    private val JSONObject.body get() = getJSONObject("body")

    /** The second app, its own Robolectric process, driven one command a line. */
    class GuestPhone(keyStore: File) : AutoCloseable {
        // The reader thread appends to this list while the test thread reads and clears it, hence
        // a copy-on-write list.
        val events = CopyOnWriteArrayList<JSONObject>()
        // Holds one RESULT line per answer; command takes them in arrival order.
        private val results = LinkedBlockingQueue<String>()
        // Starts a JVM from the same Java home that runs JUnit on ShareGuestPhone, using the
        // surefire classpath when it is set. The guest trusts certificates in the given PKCS12
        // keystore, opened with ShareRendezvousStub's password. Stderr is merged into stdout so
        // one reader sees all output.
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
            // A daemon thread, so it never keeps the test JVM alive. The loop ends when the
            // guest's output closes.
            Thread {
                process.inputStream.bufferedReader().forEachLine { output ->
                    // JUnit's progress dots may lead a line.
                    val line = output.trimStart('.')
                    // EVENT lines hold a JSON event and RESULT lines a command's answer. Anything
                    // else is echoed to stderr with a guest: prefix.
                    when {
                        line.startsWith("EVENT ") -> events += JSONObject(line.removePrefix("EVENT "))
                        line.startsWith("RESULT ") -> results.put(line.removePrefix("RESULT "))
                        else -> System.err.println("guest: $line")
                    }
                }
            }.apply { isDaemon = true; start() }
        }

        fun command(line: String): String {
            // The flush is needed because the buffered writer would otherwise hold the command and
            // no answer would come. The wait lasts up to 900 seconds before failing.
            input.write(line + "\n")
            input.flush()
            return results.poll(900, TimeUnit.SECONDS) ?: error("guest did not answer $line")
        }

        override fun close() {
            // Closing stdin ends the guest's command input. The guest then gets up to 20 seconds
            // to exit before it is destroyed.
            runCatching { input.close() }
            process.waitFor(20, TimeUnit.SECONDS)
            process.destroy()
        }
    }

    companion object {
        /**
         * Lazy in the companion object: one guest process starts on first use and serves every
         * test in the class, so its library carries over from test to test.
         */
        private val guest by lazy { GuestPhone(ShareHost.keyStore) }

        @AfterClass
        @JvmStatic
        fun stopGuest() = guest.close()
    }
}
