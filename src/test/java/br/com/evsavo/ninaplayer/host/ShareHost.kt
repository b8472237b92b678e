package br.com.evsavo.ninaplayer.host

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.work.Configuration
import androidx.work.WorkManager
import br.com.evsavo.ninaplayer.ComposeProbe
import br.com.evsavo.ninaplayer.MainActivity
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.share.QrScannerView
import br.com.evsavo.ninaplayer.share.ShareEngineClient
import br.com.evsavo.ninaplayer.share.ShareEngineService
import br.com.evsavo.ninaplayer.share.ShareProfileGenerated
import br.com.evsavo.ninaplayer.share.ShareRelayStub
import br.com.evsavo.ninaplayer.share.ShareRendezvousStub
import br.com.evsavo.ninaplayer.ui.OnboardingStore
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/** The host's part of Android for sharing. */
object ShareHost {
    /** The run's certificate, and the rendezvous and relay stand-ins on loopback where the share profile names them. */
    val keyStore by lazy { ShareRendezvousStub.makeCertificate() }
    val rendezvous by lazy { ShareRendezvousStub(URI(ShareProfileGenerated.rendezvousBaseUrl).port, keyStore) }
    val relay by lazy { ShareRelayStub(URI(ShareProfileGenerated.iceServers.single().urls.single()).port) }

    /** Starts the stand-ins, once a process, and trusts their certificate as a device trusts its CA. */
    fun serveLoopback() {
        ShareRendezvousStub.trustRunCertificate(keyStore)
        listOf(rendezvous, relay)
    }

    /**
     * Starts ShareEngineService as Android does for startForegroundService, hands its binder to
     * ShareEngineClient's bindService, and gives the app room on its disk.
     */
    fun start(app: Application): ShareEngineService {
        val intent = Intent(app, ShareEngineService::class.java)
        val service = Robolectric.buildService(ShareEngineService::class.java, intent).create().startCommand(0, 1).get()
        bindServiceForHost(app, intent, service.onBind(intent))
        // What the manifest's startup provider does on a device: catalog work is scheduled after a track arrives.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        for (dir in listOf(app.filesDir, File(app.filesDir, "share-staging"))) ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 19, 1 shl 19)
        return service
    }
}

/** Music that a test phone holds: per title, a file of the same bytes on every phone. */
object ShareFixtures {
    /** An MP3 file: an ID3 tag (the title, artist Nina, album Fixture), then 128 kbit/s frames whose bytes vary by title. */
    fun bytes(title: String, size: Int): ByteArray {
        val frames = listOf("TIT2" to title, "TPE1" to "Nina", "TALB" to "Fixture").map { (id, text) ->
            val body = byteArrayOf(0) + text.toByteArray(Charsets.ISO_8859_1)
            id.toByteArray() + ByteBuffer.allocate(4).putInt(body.size).array() + byteArrayOf(0, 0) + body
        }.reduce(ByteArray::plus)
        val tag = "ID3".toByteArray() + byteArrayOf(3, 0, 0) + (21 downTo 0 step 7).map { (frames.size shr it and 0x7f).toByte() } + frames
        return ByteArray(size) {
            val offset = (it - tag.size) % FRAME_BYTES
            when {
                it < tag.size -> tag[it]
                offset < FRAME_HEADER.size -> FRAME_HEADER[offset]
                else -> (it * 31 + title.hashCode() + it / 4099).toByte()
            }
        }
    }

    /** MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes a frame. */
    private val FRAME_HEADER = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0)
    private const val FRAME_BYTES = 417

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun seed(app: Application, title: String, size: Int): TrackId {
        val bytes = bytes(title, size)
        val file = File(app.filesDir, "$title.mp3").apply { writeBytes(bytes) }
        val identity = CanonicalTrackIdentity.fromMetadata("Nina", title, 180)
        val track = Track(LibraryIds.track(identity.stableKey), identity, "Nina", title, "Fixture", 180)
        val uri = Uri.fromFile(file).toString()
        val asset = TrackAsset(LibraryIds.asset(uri), track.id, uri, "$title.mp3", null, "audio/mpeg", file.length(), file.lastModified() / 1000, sha256(bytes))
        return SqliteMusicRepository(app).upsertScannedTrack(ScannedTrackCandidate(track, asset)).track.id
    }
}

/**
 * The second phone of a share test, run in its own process by ShareSessionJobTest: it reads one
 * command a line on stdin and writes "EVENT <json>" for each share event and "RESULT <text>" for
 * each command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1200dp")
class ShareGuestPhone {
    @Test
    fun serve() {
        val app = RuntimeEnvironment.getApplication()
        LibraryHost.freshProcess(app)
        ShareHost.start(app)
        val client = ShareEngineClient(app)
        client.addListener { event -> synchronized(System.out) { println("EVENT $event") } }
        val commands = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine(commands::put)
            commands.put("quit")
        }.apply { isDaemon = true; start() }
        while (true) {
            val line = commands.poll(20, TimeUnit.MILLISECONDS)
            if (line == "quit") return
            val result = line?.let { runCatching { run(app, client, it) }.getOrElse { error -> "failed: $error" } }
            if (result != null) synchronized(System.out) { println("RESULT $result") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private lateinit var screen: ComposeProbe

    private fun run(app: Application, client: ShareEngineClient, line: String): String {
        val words = line.split(' ')
        when (words[0]) {
            // The camera stand-in reads the picture and the scan joins, as ShareScreen does.
            "scan" -> {
                System.setProperty("ninaplayer.camera.picture", words[1])
                var scanned = false
                Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                    .setContent { QrScannerView(Modifier) { uri -> scanned = true; client.join(uri) } }
                val deadline = System.currentTimeMillis() + 600_000
                while (!scanned && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                return if (scanned) "ok" else "no code in view"
            }
            // Library › Playlists on the screen, open while the share runs.
            "open" -> {
                OnboardingStore(app).complete()
                shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
                startPlayerService(app)
                screen = ComposeProbe(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { click("nav-LIBRARY") }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                screen.clickText("Playlists")
            }
            "screen" -> return JSONArray(screen.texts()).toString()
            // The app's next start: a new process, whose library scan reads MediaStore.
            "restart" -> {
                LibraryHost.freshProcess(app)
                Robolectric.buildActivity(MainActivity::class.java).setup()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                LibraryHost.awaitWork(app, "ninaplayer-library-scan-now")
            }
            "join" -> client.join(words[1])
            "tracks" -> client.requestTracks(words.drop(1))
            "playlist" -> client.requestPlaylist(words[1])
            "close" -> client.closeSession()
            "seed" -> return ShareFixtures.seed(app, words[1], words[2].toInt()).value
            // "seeds T 2000 500": T1 to T500, 2000 bytes each.
            "seeds" -> (1..words[3].toInt()).forEach { ShareFixtures.seed(app, words[1] + it, words[2].toInt()) }
            "interrupt" -> {
                var done = false
                client.addListener { event ->
                    val body = JSONObject(event).optJSONObject("body")
                    if (!done && body?.optString("direction") == "RECEIVE" && body.optLong("bytes") >= words[1].toLong()) {
                        done = true
                        client.closeSession()
                    }
                }
            }
            "library" -> {
                val snapshot = SqliteMusicRepository(app).snapshot()
                return JSONObject()
                    .put("tracks", JSONArray(snapshot.tracks.map { track ->
                        JSONObject().put("id", track.id.value).put("title", track.title)
                            .put("assets", JSONArray(snapshot.assetsFor(track.id).map { "${it.source} ${it.sha256} ${it.uri}" }))
                    }))
                    .put("playlists", JSONArray(snapshot.playlists.map { playlist ->
                        JSONObject().put("name", playlist.name)
                            .put("titles", JSONArray(playlist.entries.sortedBy { it.position }.map { entry -> snapshot.tracks.first { it.id == entry.trackId }.title }))
                    }))
                    .put("transfers", NinaLibraryDbHelper.get(app).readableDatabase.rawQuery("SELECT state, last_error FROM share_transfer", null)
                        .use { cursor -> JSONArray(List(cursor.count) { cursor.moveToNext(); "${cursor.getString(0)} ${cursor.getString(1)}" }) })
                    // Where MediaStore keeps each received file, and a hash of what it holds.
                    .put("music", JSONArray(snapshot.assets.filter { it.source == AssetSourceKind.SHARED_PEER }.map { asset ->
                        val uri = Uri.parse(asset.uri)
                        val folder = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)
                            ?.use { if (it.moveToFirst()) it.getString(0) else null }
                        "$folder ${ShareFixtures.sha256(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })}"
                    }))
                    .toString()
            }
        }
        return "ok"
    }
}
