/*
 * Runs a debug-build ContentProvider that reports redacted SQLite counters and sets up fixtures
 * for smoke tests. query returns a single-row cursor of counts and playback values, and call
 * accepts only the clear_player_surface method. The private fixture methods write synthetic WAV or
 * binary files, add them to the library through SqliteMusicRepository, prepare queues through
 * PlayerQueueCoordinator, and drive PlayerService through MediaController instances built on the
 * main looper. A CountDownLatch and an AtomicReference make the calling thread wait for each
 * main-thread step, then rethrow any failure it recorded. Shared preferences under
 * SHARE_FIXTURE_PREFS carry state between calls, such as the soak start time that query later
 * reports.
 */
package br.com.evsavo.ninaplayer.testing

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.work.WorkManager
import br.com.evsavo.ninaplayer.BuildConfig
import br.com.evsavo.ninaplayer.agent.AgentCallResult
import br.com.evsavo.ninaplayer.agent.AgentEngineClient
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LlmSelection
import br.com.evsavo.ninaplayer.core.download.ResolverOperation
import br.com.evsavo.ninaplayer.core.download.ResolverRequest
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.download.DownloadEngineClient
import br.com.evsavo.ninaplayer.library.DeviceMusicScanner
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.player.PlayerService
import br.com.evsavo.ninaplayer.player.SqlitePlaybackRepository
import br.com.evsavo.ninaplayer.player.toMediaItems
import br.com.evsavo.ninaplayer.share.ShareEngineClient
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Debug-only fixture and redacted inspection seam for the smoke tests.
 *
 * It exposes counters for SQLite state, but not database paths, credentials, tokens, or user content.
 */
class R15DebugInspectionProvider : ContentProvider() {
    /**
     * Bounded FIFO of raw share-engine event strings, filled by the listener in ensureShareClient.
     * It is guarded by synchronizing on itself, and MAX_SHARE_EVENTS caps its size by dropping the
     * oldest entry.
     */
    private val shareEvents = ArrayDeque<String>()
    /**
     * Every MediaController in this class is built and used through this handler, so controller
     * work runs on the main looper while the caller waits on a latch.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written only from main-looper runnables but marked volatile so other threads see the latest
     * controller. It holds at most one soak controller, and startSoakPlayback releases the
     * previous one before replacing it.
     */
    @Volatile
    private var soakController: MediaController? = null

    /**
     * Cached by ensureShareClient so the listener is registered once per cached client.
     */
    private var shareClient: ShareEngineClient? = null

    /**
     * Returning false in release builds reports that the provider failed to load, and every entry
     * point also checks the flag again.
     */
    override fun onCreate(): Boolean = BuildConfig.DEBUG

    /**
     * Ignores the uri, projection, selection and sort arguments and always returns the same
     * fourteen columns in one row.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // Throws IllegalStateException in non-debug builds before any database access.
        check(BuildConfig.DEBUG)
        val context = requireNotNull(context)
        // Reads the same SQLite database that the library and player repositories use, through the
        // shared helper.
        val db = NinaLibraryDbHelper.get(context).readableDatabase
        // Column order must match the value order in addRow below, because MatrixCursor pairs them
        // by position only.
        return MatrixCursor(
            arrayOf(
                "schema_version",
                "pid",
                "track_count",
                "playlist_count",
                "download_job_count",
                "share_receive_count",
                "share_ready_count",
                "share_failed_count",
                "share_max_transferred_bytes",
                "llm_usage_count",
                "playback_position_ms",
                "playback_play_when_ready",
                "playback_updated_at_ms",
                "soak_started_at_ms",
            ),
            1,
        ).apply {
            // The COALESCE(MAX(...),0) queries give 0 on an empty table, so each column is always
            // a number. The soak start time comes from preferences and defaults to 0 until
            // startSoakPlayback records one.
            addRow(
                arrayOf(
                    db.version,
                    Process.myPid(),
                    queryCount(db, "track"),
                    queryCount(db, "playlist"),
                    queryCount(db, "download_job"),
                    queryScalar(db, "SELECT COUNT(*) FROM share_transfer WHERE direction='RECEIVE'"),
                    queryScalar(
                        db,
                        "SELECT COUNT(*) FROM share_transfer WHERE direction='RECEIVE' AND state='READY'",
                    ),
                    queryScalar(
                        db,
                        "SELECT COUNT(*) FROM share_transfer WHERE direction='RECEIVE' AND state='FAILED'",
                    ),
                    queryScalar(db, "SELECT COALESCE(MAX(transferred_bytes),0) FROM share_transfer WHERE direction='RECEIVE'"),
                    queryCount(db, "llm_usage_event"),
                    queryScalar(db, "SELECT COALESCE(MAX(position_ms),0) FROM playback_state"),
                    queryScalar(db, "SELECT COALESCE(MAX(play_when_ready),0) FROM playback_state"),
                    queryScalar(db, "SELECT COALESCE(MAX(updated_at_ms),0) FROM playback_state"),
                    context.getSharedPreferences(SHARE_FIXTURE_PREFS, Context.MODE_PRIVATE)
                        .getLong(STARTED_AT_KEY, 0),
                ),
            )
        }
    }

    /**
     * The table name is put straight into the SQL, so callers pass only fixed literal names. An
     * empty cursor gives 0L.
     */
    private fun queryCount(db: SQLiteDatabase, table: String): Long =
            db.rawQuery("SELECT COUNT(*) FROM $table", emptyArray()).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }

    /**
     * Reads column 0 of the first row as a long and falls back to 0L when there are no rows, so
     * each statement must return a single numeric value.
     */
    private fun queryScalar(db: SQLiteDatabase, sql: String): Long =
            db.rawQuery(sql, emptyArray()).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }

    /**
     * Fixed single-item MIME type, matching the one-row cursor from query.
     */
    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.ninaplayer.r15-status"

    /**
     * Any method name other than clear_player_surface fails the check with IllegalStateException,
     * and arg and extras are ignored.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        check(method == "clear_player_surface") { "R15 fixture configuration requires the explicit x86_64 test build" }
        return clearPlayerSurface()
    }

    /**
     * Expects arg shaped as "rendezvousUrl|relayUrl". Splitting with limit 2 keeps any later pipe
     * characters inside the second part, where the pattern check then rejects them.
     */
    private fun configureShareFixture(arg: String?): Bundle {
        val parts = arg.orEmpty().split('|', limit = 2)
        // A null or pipe-free arg yields one part and fails here with IllegalArgumentException.
        require(parts.size == 2)
        // Both endpoints must use one fixed host with a port of one to five digits, the first over
        // http and the second over a custom scheme. The checks run before anything is written.
        require(parts[0].matches(Regex("^http://10\\.0\\.2\\.2:[0-9]{1,5}$")))
        require(parts[1].matches(Regex("^r15tcp://10\\.0\\.2\\.2:[0-9]{1,5}$")))
        // commit() writes synchronously, so the values are on disk before the result Bundle
        // returns.
        requireNotNull(context).getSharedPreferences(SHARE_FIXTURE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(SHARE_RENDEZVOUS_KEY, parts[0])
                .putString(SHARE_RELAY_KEY, parts[1])
                .commit()
        return Bundle().apply { putBoolean("configured", true) }
    }

    /** Deterministic, self-contained curation fixture. No metadata, file name, or byte source is external. */
    private fun configureVisualFixture(): Bundle {
        // Uses the application context because the context is handed to WorkManager, the
        // repository and the queue coordinator.
        val context = requireNotNull(context).applicationContext
        context.getSharedPreferences(SHARE_FIXTURE_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(VISUAL_FIXTURE_KEY, true).commit()
        // Blocks up to 30 seconds for cancellation to finish. A timeout throws TimeoutException
        // and stops the setup before any library change.
        WorkManager.getInstance(context).cancelAllWork().result.get(30, TimeUnit.SECONDS)
        // Clears every LLM usage row, so the llm_usage_count column in query starts at zero.
        NinaLibraryDbHelper.get(context).writableDatabase.delete("llm_usage_event", null, null)
        // Mark onboarding as completed.
        context.getSharedPreferences("ninaplayer-onboarding", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("completed", true)
                .putInt("presentation_version", 1)
                .commit()
        // Stores a fixed placeholder value in the vault under a provider id, so code that checks
        // for a stored key finds one.
        LlmApiKeyVault(context).put("openrouter", "r15-local-visual-fixture-never-sent")
        val repository = SqliteMusicRepository(context)
        val artists = listOf(
            "Nina & as Estrelas", "Björk", "宇多田ヒカル", "Sigur Rós",
            "Criolo", "Rosalía", "Banda Sem Metadata", "Orquestra do Amanhã 🎻"
        )
        val titles = listOf(
            "Volta do vôlei sob chuva ✦", "Jóga", "光", "Svefn-g-englar",
            "Não Existe Amor em SP", "Saoko", "Faixa sem álbum conhecido",
            "Um título deliberadamente muito longo para provar truncamento sem esconder ações importantes na interface"
        )
        // Builds 30 tracks by cycling eight artists and eight titles. For example, index 7 gives
        // artists[7], titles[7] with the suffix "· 08", and a duration of 61 + 7*7 = 110 seconds.
        val tracks = (0 until 30).map { index ->
            val artist = artists[index % artists.size]
            // The zero-padded index suffix keeps every title distinct even when the base title
            // repeats.
            val title = "${titles[index % titles.size]} · ${(index + 1).toString().padStart(2, '0')}"
            val duration = 61 + index * 7
            val identity = CanonicalTrackIdentity.fromMetadata(artist, title, duration)
            val file = context.filesDir.resolve("r15-visual-${index.toString().padStart(2, '0')}.wav")
            // An existing file is reused, so repeated runs keep the same bytes and the same
            // SHA-256.
            if (!file.isFile) writeFixtureWav(file, seconds = 2, variant = index)
            val bytes = file.readBytes()
            val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte) }
            // Fields are left null on fixed cycles: album when index % 7 == 6, genre when index %
            // 4 == 0, year when index % 6 == 0 and albumArtist when index % 5 == 0. Index 0
            // therefore has no genre, year or album artist.
            val track = Track(
                id = LibraryIds.track(identity.stableKey), identity = identity, title = title,
                artist = artist,
                album = if (index % 7 == 6) null else "Álbum ${(index % 6) + 1} · edição especial",
                durationSeconds = duration, genre = if (index % 4 == 0) null else listOf("MPB", "Eletrônica", "Indie", "Pop")[index % 4],
                year = if (index % 6 == 0) null else (1995 + index), albumArtist = if (index % 5 == 0) null else artist
            )
            // relativePath is null for every index divisible by 3. Both the asset id and the uri
            // come from the file URI, so re-running upserts the same asset.
            val result = repository.upsertScannedTrack(
                ScannedTrackCandidate(
                    track,
                    TrackAsset(
                        id = LibraryIds.asset(file.toURI().toString()), trackId = track.id,
                        uri = file.toURI().toString(), displayName = file.name,
                        relativePath = if (index % 3 == 0) null else "Music/R15 Visual",
                        mimeType = "audio/wav", sizeBytes = file.length(),
                        sha256 = sha256, codec = "pcm_s16le",
                        source = AssetSourceKind.IMPORTED,
                    ),
                ),
            )
            // Uses the id that the repository returns rather than the one built above, so the
            // playlist points to whatever track row the upsert kept.
            result.track.id
        }
        // A fixed id makes the fixture idempotent: the first run creates the playlist and later
        // runs refine it with the same name, prompt and tracks.
        val playlistId = PlaylistId("pl_r15_visual_fixture")
        if (repository.findPlaylist(playlistId) == null) {
            repository.applyPlaylistMutation(
                PlaylistMutation.Create(
                    playlistId, "Viagem noturna — Unicode & emoji 🌙",
                    "misture texturas, idiomas e lembranças; sem perder o ritmo", tracks,
                ),
            )
        } else {
            repository.applyPlaylistMutation(
                PlaylistMutation.Refine(
                    playlistId = playlistId,
                    name = "Viagem noturna — Unicode & emoji 🌙",
                    prompt = "misture texturas, idiomas e lembranças; sem perder o ritmo",
                    localTrackIds = tracks,
                ),
            )
        }
        // Prepares the queue without starting playback.
        PlayerQueueCoordinator(context).preparePlaylist(playlistId, autoPlay = false)
        return Bundle().apply {
            putBoolean("configured", true)
            putInt("fixtureTrackCount", tracks.size)
            putString("fixturePlaylistId", playlistId.value)
        }
    }

    /**
     * Blocks the calling thread until all four IO tasks finish. An exception from any of them is
     * thrown out of runBlocking when it is awaited.
     */
    private fun runConcurrentStress(arg: String?) = runBlocking {
        val context = requireNotNull(context).applicationContext
        val fixtureBaseUrl = requireNotNull(arg)
        // Accepts only the fixed host with a port and a trailing /v1 path. Other input throws
        // before any task starts.
        require(fixtureBaseUrl.matches(Regex("^http://10\\.0\\.2\\.2:[0-9]{1,5}/v1$")))

        // Scans the device media store concurrently with the agent call, the resolver health check
        // and the download below.
        val scan = async(Dispatchers.IO) {
            DeviceMusicScanner(context, SqliteMusicRepository(context)).scanMediaStore()
        }
        // Sends a request to a custom provider whose base URL is the fixture server. The API key
        // is passed per call and is not written to the vault.
        val agent = async(Dispatchers.IO) {
            AgentEngineClient(context).invoke(
                LlmInvocation(
                    requestId = "r15-concurrent-${System.nanoTime()}",
                    scenario = LlmScenario.MUSIC_COMPANION,
                    selection = LlmSelection(
                        providerId = "custom",
                        modelOverride = "fixture-latency", baseUrlOverride = fixtureBaseUrl,
                    ),
                    userText = "teste concorrente determinístico",
                    systemText = "responda somente pela fixture local",
                ),
                apiKey = "r15-concurrent-ephemeral-never-persisted",
            )
        }
        // Asks the download engine for a HEALTH result, which is checked after all tasks complete.
        val health = async(Dispatchers.IO) {
            DownloadEngineClient(context).resolve(
                ResolverRequest(
                    requestId = "r15-concurrent-health-${System.nanoTime()}",
                    operation = ResolverOperation.HEALTH,
                ),
            )
        }
        // Derives the media URL by stripping /v1 from the fixture base and limits the connect time
        // to 5 s and each read to 15 s.
        val download = async(Dispatchers.IO) {
            val connection = (URL("${fixtureBaseUrl.removeSuffix("/v1")}/media/29-synthetic-cbr.mp3?scenario=success")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 15_000
            }
            try {
                // Reading responseCode sends the request. A non-200 status fails before the body
                // is read.
                check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                    "synthetic download returned ${connection.responseCode}"
                }
                val bytes = connection.inputStream.use { it.readBytes() }
                // The server must send the expected digest in this header, or requireNotNull
                // throws.
                val expectedSha = requireNotNull(connection.getHeaderField("X-Content-SHA256"))
                val actualSha = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { byte -> "%02x".format(byte) }
                // Requires more than 1024 bytes and a hex digest equal to the header value. Both
                // sides use lowercase two-digit hex, so the server must also send lowercase.
                check(bytes.size > 1024 && actualSha == expectedSha) { "synthetic download integrity mismatch" }
                bytes.size
            } finally {
                // Runs on success and on failure, so the connection is always released.
                connection.disconnect()
            }
        }

        // Awaits in a fixed order. The first await that throws ends the method before the later
        // results are checked.
        val scanResult = scan.await()
        val agentResult = agent.await()
        val resolverResult = health.await()
        val downloadedBytes = download.await()
        // Only a Success result passes. Any other AgentCallResult is put into the error message.
        check(agentResult is AgentCallResult.Success) { "concurrent agent fixture failed: $agentResult" }
        // runtimeStatus may be null, and the `== true` comparison treats null as not ready.
        check(resolverResult.ok && resolverResult.runtimeStatus?.ready == true) {
            "concurrent isolated resolver health failed: ${resolverResult.diagnosticText}"
        }
        // The completion flags are set to true without condition, since any failure has already
        // thrown by this point.
        Bundle().apply {
            putBoolean("scanCompleted", true)
            putInt("scanObservedAssets", scanResult.observedAssets)
            putBoolean("agentCompleted", true)
            putBoolean("downloadRuntimeReady", true)
            putInt("syntheticDownloadedBytes", downloadedBytes)
        }
    }

    /**
     * Writes a mono 16-bit PCM WAV at 8000 Hz. For 2 seconds, dataBytes = 8000 * 2 * 2 = 32000 and
     * the RIFF size field is 36 + 32000 = 32036.
     */
    private fun writeFixtureWav(target: File, seconds: Int, variant: Int) {
        // WAV fields are little-endian; DataOutputStream writes big-endian.
        fun DataOutputStream.leInt(value: Int) = writeInt(Integer.reverseBytes(value))
        // Swaps the low 16 bits of value. Callers pass values that fit in a Short.
        fun DataOutputStream.leShort(value: Int) = writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())

        val sampleRate = 8_000
        val dataBytes = sampleRate * seconds * 2
        DataOutputStream(target.outputStream().buffered()).use { output ->
            output.writeBytes("RIFF"); output.leInt(36 + dataBytes); output.writeBytes("WAVEfmt ")
            // Sets fmt chunk size 16, format 1 (PCM) and one channel.
            output.leInt(16); output.leShort(1); output.leShort(1)
            // Byte rate 16000 and block align 2 follow from one channel of 2-byte samples.
            output.leInt(sampleRate); output.leInt(sampleRate * 2); output.leShort(2); output.leShort(16)
            output.writeBytes("data"); output.leInt(dataBytes)
            // Writes one sample per frame, so the payload length matches dataBytes.
            repeat(sampleRate * seconds) { index ->
                val sample = ((index * (variant + 3)) % 1_600 - 800).toShort()
                output.leShort(sample.toInt())
            }
        }
    }

    /**
     * Repeats the reset steps of configureVisualFixture: visual flag, cancelled work, cleared LLM
     * usage and completed onboarding. It then seeds one 60-second track and starts it looping.
     */
    private fun startSoakPlayback(): Bundle {
        val context = requireNotNull(context).applicationContext
        context.getSharedPreferences(SHARE_FIXTURE_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(VISUAL_FIXTURE_KEY, true).commit()
        WorkManager.getInstance(context).cancelAllWork().result.get(30, TimeUnit.SECONDS)
        NinaLibraryDbHelper.get(context).writableDatabase.delete("llm_usage_event", null, null)
        context.getSharedPreferences("ninaplayer-onboarding", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("completed", true)
                .putInt("presentation_version", 1)
                .commit()
        val sourceFile = context.filesDir.resolve("r15-soak-repeat.wav")
        // Writes the 60-second file once and reuses it afterwards, so the digest stays the same
        // across runs.
        if (!sourceFile.isFile) writeFixtureWav(sourceFile, seconds = 60, variant = 97)
        val identity = CanonicalTrackIdentity.fromMetadata("R15 Sintético", "Soak ininterrupto", 60)
        val track = Track(
            id = LibraryIds.track(identity.stableKey),
            identity = identity,
            title = "Soak ininterrupto",
            artist = "R15 Sintético",
            album = "Fixture local",
            durationSeconds = 60,
        )
        val digest = MessageDigest.getInstance("SHA-256").digest(sourceFile.readBytes())
            .joinToString("") { byte -> "%02x".format(byte) }
        val asset = TrackAsset(
            id = LibraryIds.asset(sourceFile.toURI().toString()),
            trackId = track.id,
            uri = sourceFile.toURI().toString(),
            displayName = sourceFile.name,
            mimeType = "audio/wav",
            sizeBytes = sourceFile.length(),
            sha256 = digest,
            codec = "pcm_s16le",
            source = AssetSourceKind.IMPORTED,
        )
        val stored = SqliteMusicRepository(context)
            .upsertScannedTrack(ScannedTrackCandidate(track, asset))
            .track
        // autoPlay is true here, and playback is also started through the controller below after
        // the queue is loaded.
        val prepared = PlayerQueueCoordinator(context).prepareTracks(
            name = "Soak local R15",
            trackIds = listOf(stored.id),
            sourceKind = PlaybackQueueSourceKind.DEVICE_LIBRARY,
            autoPlay = true,
        )

        // The caller blocks on this latch, so this method must not run on the main looper thread.
        // The posted runnable could not run while await blocked that thread, and the check would
        // fail after 30 seconds.
        val connected = CountDownLatch(1)
        val failure = AtomicReference<Throwable?>()
        // Controller creation must happen on the main looper, so it is posted to mainHandler.
        mainHandler.post {
            runCatching {
                // Releases any controller left from an earlier start, so at most one soak
                // controller is held.
                soakController?.release()
                soakController = null
                val future = MediaController.Builder(
                    context,
                    SessionToken(context, ComponentName(context, PlayerService::class.java)),
                ).buildAsync()
                // The listener runs through mainHandler after the future completes, so the timed
                // get below returns at once instead of waiting.
                future.addListener(
                    {
                        runCatching {
                            val controller = future.get(20, TimeUnit.SECONDS)
                            // Loads the prepared queue from item 0 at position 0.
                            controller.setMediaItems(prepared.queue.toMediaItems(), 0, 0)
                            // Makes the single item loop without end until stopSoakPlayback is
                            // called.
                            controller.repeatMode = Player.REPEAT_MODE_ONE
                            controller.prepare()
                            controller.play()
                            // Stored only after every call succeeds, so a failed setup leaves
                            // soakController null.
                            soakController = controller
                        }.onFailure(failure::set)
                        // Counted down on success and on failure, so the waiting thread wakes in
                        // both cases.
                        connected.countDown()
                    },
                    { command -> mainHandler.post(command) },
                )
            }.onFailure {
                // Covers failures while building the controller, when the listener was never
                // attached and would not count down.
                failure.set(it)
                connected.countDown()
            }
        }
        check(connected.await(30, TimeUnit.SECONDS)) { "soak MediaController did not connect" }
        // Throws the failure from the main thread on the calling thread.
        failure.get()?.let { throw it }
        // Saved after the controller has connected, so query's soak_started_at_ms reflects when
        // playback was actually started.
        val startedAt = System.currentTimeMillis()
        context.getSharedPreferences(SHARE_FIXTURE_PREFS, Context.MODE_PRIVATE)
                .edit().putLong(STARTED_AT_KEY, startedAt).commit()
        return Bundle().apply {
            putBoolean("started", true)
            putLong("startedAtMs", startedAt)
            putString("trackId", stored.id.value)
            putString("sha256", digest)
        }
    }

    /**
     * Does nothing beyond the flag result when no soak controller exists. Errors from pause or
     * release are discarded by runCatching.
     */
    private fun stopSoakPlayback(): Bundle {
        val stopped = CountDownLatch(1)
        mainHandler.post {
            runCatching {
                soakController?.pause()
                soakController?.release()
                soakController = null
            }
            // Outside runCatching, so the latch is released even if pause or release threw.
            stopped.countDown()
        }
        // Like startSoakPlayback, this waits on a runnable posted to the main looper, so it must
        // be called from another thread.
        check(stopped.await(10, TimeUnit.SECONDS)) { "soak MediaController did not stop" }
        return Bundle().apply { putBoolean("stopped", true) }
    }

    /** Stops the player service playback and clears its persisted queue. */
    private fun clearPlayerSurface(): Bundle {
        val context = requireNotNull(context).applicationContext
        val completed = CountDownLatch(1)
        val failure = AtomicReference<Throwable?>()
        mainHandler.post {
            // Builds a fresh controller for this call instead of reusing soakController, and
            // releases it at the end.
            val future = MediaController.Builder(
                context,
                SessionToken(context, ComponentName(context, PlayerService::class.java)),
            ).buildAsync()
            future.addListener(
                {
                    // Runs on the main looper, because the listener's executor posts to
                    // mainHandler. The sleep below therefore blocks that thread for 750 ms.
                    runCatching {
                        val controller = future.get(20, TimeUnit.SECONDS)
                        controller.stop()
                        // After the player is stopped and emptied, the persisted queue in SQLite
                        // is cleared as well, so a restored session does not bring the queue back.
                        controller.clearMediaItems()
                        SqlitePlaybackRepository(context).clearQueue()
                        // Wait briefly before releasing the controller.
                        Thread.sleep(750)
                        controller.release()
                    }.onFailure(failure::set)
                    // Always counts down, so the 30-second wait ends as soon as this listener
                    // runs, whether it succeeded or not.
                    completed.countDown()
                },
                { command -> mainHandler.post(command) },
            )
        }
        // The timeout covers connecting, clearing and the 750 ms pause together.
        check(completed.await(30, TimeUnit.SECONDS)) { "player MediaController did not connect" }
        failure.get()?.let { throw it }
        return Bundle().apply { putBoolean("cleared", true) }
    }

    private fun seedShareTrack(label: String?): Bundle {
        val context = requireNotNull(context).applicationContext
        // The label is cut to 24 characters, and a null or blank label becomes "resume". It must
        // then contain only letters, digits, underscores or hyphens, which keeps the file name
        // below inside filesDir.
        val variant = label.orEmpty().take(24).ifBlank { "resume" }
        require(variant.matches(Regex("^[A-Za-z0-9_-]+$")))
        // Builds 8 MiB in which byte i = (i*31 + 17 + sum of the variant's char codes) and 0xFF.
        // The same label always gives the same bytes and SHA-256, and different labels usually
        // give different ones.
        val bytes = ByteArray(8 * 1024 * 1024) { index ->
            (((index * 31) + 17 + variant.sumOf { char -> char.code } and 0xFF).toByte())
        }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { byte -> "%02x".format(byte) }
        val source = context.filesDir.resolve("r15-share-source-$variant.bin")
        // The file is rewritten only when it is missing or has the wrong length, so a file of the
        // right length is kept without comparing its content.
        if (!source.isFile || source.length() != bytes.size.toLong()) {
            source.writeBytes(bytes)
        }
        val identity = CanonicalTrackIdentity.fromMetadata(
            artist = "R15 Sintético",
            title = "Transferência $variant",
            durationSeconds = 180,
        )
        val track = Track(
            id = LibraryIds.track(identity.stableKey),
            identity = identity,
            title = "Transferência $variant",
            artist = "R15 Sintético",
            album = "Fixture",
            durationSeconds = 180,
        )
        // The display name ends in .mp3 with an audio/mpeg type while the bytes are generated, and
        // no codec is set.
        val asset = TrackAsset(
            id = LibraryIds.asset(source.toURI().toString()),
            trackId = track.id,
            uri = source.toURI().toString(),
            displayName = "r15-share-source-$variant.mp3",
            mimeType = "audio/mpeg",
            sizeBytes = source.length(),
            sha256 = sha256,
            source = AssetSourceKind.IMPORTED,
        )
        // The upsert is keyed on ids derived from the variant, so seeding the same label twice
        // updates one track instead of adding another.
        val result = SqliteMusicRepository(context).upsertScannedTrack(
            ScannedTrackCandidate(track, asset),
        )
        return Bundle().apply {
            putString("trackId", result.track.id.value)
            putString("sha256", sha256)
            putLong("sizeBytes", source.length())
        }
    }

    /**
     * Picks the most recently updated receive transfer that is still requested or in progress and
     * already has bytes. It then flips the lowest bit of the first byte in its staging file.
     */
    private fun corruptShareStaging(): Bundle {
        val context = requireNotNull(context).applicationContext
        val db = NinaLibraryDbHelper.get(context).readableDatabase
        val path = db.rawQuery(
            "SELECT staging_path FROM share_transfer " +
                "WHERE direction='RECEIVE' AND transferred_bytes>0 AND state IN ('REQUESTED','TRANSFERRING') " +
                "ORDER BY updated_at_ms DESC LIMIT 1",
            emptyArray(),
        ).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }
        // A missing path, a missing file or an empty file leaves file null, and the method then
        // reports corrupted=false without touching anything.
        val file = path?.let(::File)?.takeIf { it.isFile && it.length() > 0L }
        if (file != null) {
            // Opens the file read-write in place, so its length stays the same.
            RandomAccessFile(file, "rw").use { raw ->
                raw.seek(0)
                val first = raw.read()
                raw.seek(0)
                // XOR with 1 always changes the byte; for example 0x41 becomes 0x40. Any digest
                // check over the file will then fail.
                raw.write(first xor 1)
            }
        }
        // bytesPresent is read after the write and equals the file's unchanged length, or 0 when
        // nothing was found.
        return Bundle().apply {
            putBoolean("corrupted", file != null)
            putLong("bytesPresent", file?.length() ?: 0L)
        }
    }

    private fun ensureShareClient(): ShareEngineClient {
        // Returns the cached client, so the listener is added only when the client is first
        // created.
        shareClient?.let { return it }
        val context = requireNotNull(context)
        return ShareEngineClient(context).also { client ->
            client.addListener { event ->
                synchronized(shareEvents) {
                    // Drops the oldest event when the cap is reached, so the deque holds at most
                    // MAX_SHARE_EVENTS entries.
                    if (shareEvents.size >= MAX_SHARE_EVENTS) shareEvents.removeFirst()
                    shareEvents.addLast(event)
                    // Logs only the event's type field and the stored count, never the event body.
                    // Unparseable JSON logs an empty type.
                    Log.d(
                        "R15ShareFixture",
                        "stored event type=${runCatching { JSONObject(event).optString("type") }.getOrDefault("")} count=${shareEvents.size}",
                    )
                }
            }
            shareClient = client
        }
    }

    /**
     * Writes are rejected on every path, and the provider changes state only through call and its
     * private fixture methods.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
            throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException("read-only")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("read-only")

    private companion object {
        // Single preferences file shared by the share, visual and soak fixtures, which query also
        // reads.
        const val SHARE_FIXTURE_PREFS = "ninaplayer-r15-debug"
        // Same name as the soak_started_at_ms column in query, which reads this key with a default
        // of 0.
        const val STARTED_AT_KEY = "soak_started_at_ms"
        const val SHARE_RENDEZVOUS_KEY = "share_rendezvous"
        const val SHARE_RELAY_KEY = "share_relay"
        const val VISUAL_FIXTURE_KEY = "visual_fixture"
        // Cap on buffered share events, enforced in the listener in ensureShareClient.
        const val MAX_SHARE_EVENTS = 500
    }
}
