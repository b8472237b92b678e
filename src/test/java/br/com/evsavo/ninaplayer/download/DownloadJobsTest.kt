/*
 * End-to-end tests of the download pipeline under Robolectric. DownloadCoordinator stores a job,
 * DownloadHost runs the scheduled transfer and transcode services, and the results are checked in
 * the job repository, MediaStore, the music library, the diagnostics incidents and the staging
 * directory. The resolver reads a catalogue JSON whose path is passed through a system property.
 * catalogue() builds that file around a real ffmpeg tone, so ffmpeg and ffprobe must be runnable
 * from the test JVM. Pause and cancel are sent as broadcasts to DownloadActionReceiver while a
 * scheduled run is in progress.
 */
package br.com.evsavo.ninaplayer.download

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import androidx.work.ListenableWorker
import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.download.DownloadPauseReason
import br.com.evsavo.ninaplayer.core.download.ResolverOperation
import br.com.evsavo.ninaplayer.core.download.ResolverRequest
import br.com.evsavo.ninaplayer.core.download.ResolverResponse
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import br.com.evsavo.ninaplayer.host.DownloadHost
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.runtime.PythonBridge
import br.com.evsavo.ninaplayer.transcode.TranscodeCoordinator
import br.com.evsavo.ninaplayer.transcode.TranscodeJobService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private lateinit var app: Application
    private lateinit var repository: SqliteDownloadRepository

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LibraryHost.freshProcess(app)
        DownloadHost.install(app)
        repository = SqliteDownloadRepository(app)
    }

    /** The resolver's catalogue: a two-second tone made by ffmpeg, listed as one YouTube video. */
    private fun catalogue(bytesPerSecond: Long = 0, filesize: Long? = null) {
        // Writes a two-second 440 Hz tone and a catalogue listing it as entry VIDEO with its tags.
        // putOpt leaves filesize out when it is null, and bytesPerSecond 0 is the default.
        val dir = Files.createTempDirectory("nina-catalogue").toFile()
        command("ffmpeg", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", File(dir, "tone.wav").path)
        val entry = JSONObject().put("id", VIDEO).put("file", "tone.wav").put("title", "Canção do Teste")
            .put("artist", "Nina Trio").put("album", "Senos").put("year", 2024).put("durationSeconds", 2)
            .putOpt("filesize", filesize)
        File(dir, "catalog.json").writeText(JSONObject().put("bytesPerSecond", bytesPerSecond).put("entries", JSONArray().put(entry)).toString())
        // Points the resolver at this catalogue; the property is JVM-wide, so the most recent
        // catalogue() call is the one in effect.
        System.setProperty(PythonBridge.CATALOGUE_PROPERTY, File(dir, "catalog.json").path)
    }

    /**
     * Runs an external program with stderr merged into stdout and returns its output; a nonzero
     * exit fails with that output as the message.
     */
    private fun command(vararg args: String): String {
        val process = ProcessBuilder(*args).redirectErrorStream(true).start()
        // Output is read fully before waitFor so the child cannot block on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        return output
    }

    /**
     * Throws if the job is missing, so a vanished job fails the test.
     */
    private fun state(id: DownloadJobId) = repository.get(id)!!.state

    /**
     * The job id travels under the transfer service's extra key, which the receiver reads to find
     * the job.
     */
    private fun sendAction(action: String, id: DownloadJobId) =
        app.sendBroadcast(Intent(app, DownloadActionReceiver::class.java).setAction(action).putExtra(DownloadTransferJobService.EXTRA_JOB_ID, id.value))

    private fun resolve(request: ResolverRequest): ResolverResponse {
        // The resolve call runs on its own thread while the test thread waits in
        // DownloadHost.awaitMain until it is done. get() then returns the response or rethrows its
        // failure wrapped in ExecutionException.
        val call = Executors.newSingleThreadExecutor().submit<ResolverResponse> { runBlocking { DownloadEngineClient(app).resolve(request) } }
        DownloadHost.awaitMain { call.isDone }
        return call.get()
    }

    @Test
    fun enqueuedYouTubeLinkEndsAsTaggedMp3InMusicFolderAndLibrary() {
        catalogue()
        // A new job starts out QUEUED.
        val job = DownloadCoordinator(app).enqueue("https://www.youtube.com/watch?v=$VIDEO")
        assertEquals(DownloadJobState.QUEUED, state(job.id))

        // Returns the class names of the services run, in order: the transfer first, then the
        // transcode it led to.
        val ran = DownloadHost.runScheduledJobs(app)

        assertEquals(listOf(DownloadTransferJobService::class.java.name, TranscodeJobService::class.java.name), ran)
        assertEquals(DownloadJobState.READY, state(job.id))
        val music = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The published file is expected under Music/MP3/ and named "artist - title.mp3", taken
        // from the catalogue tags.
        val published = app.contentResolver.query(
            music, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            arrayOf("Music/MP3/", "Nina Trio - Canção do Teste.mp3"), null,
        )!!.use { assertTrue(it.moveToFirst()); ContentUris.withAppendedId(music, it.getLong(0)) }
        val mp3 = File.createTempFile("published", ".mp3")
        app.contentResolver.openInputStream(published)!!.use { input -> mp3.outputStream().use(input::copyTo) }
        // ffprobe reports the container format and the title and artist tags of the copied file as
        // JSON.
        val tags = JSONObject(command("ffprobe", "-v", "error", "-show_entries", "format=format_name:format_tags=title,artist", "-of", "json", mp3.path)).getJSONObject("format")
        assertEquals("mp3", tags.getString("format_name"))
        assertEquals("Canção do Teste", tags.getJSONObject("tags").getString("title"))
        assertEquals("Nina Trio", tags.getJSONObject("tags").getString("artist"))
        assertTrue(SqliteMusicRepository(app).snapshot().tracks.any { it.title == "Canção do Teste" && it.artist == "Nina Trio" })
        // The staging directory is deleted once the job reaches READY.
        assertFalse(DownloadControlStore(app).paths(job.id).stagingDir.exists())
    }

    @Test
    fun notificationPauseStopsTransferResumeFinishesItAndCancelDropsIt() {
        // A nonzero rate is what gives this test a transfer that is still running when pause or
        // cancel arrives.
        catalogue(bytesPerSecond = 96_000)
        val coordinator = DownloadCoordinator(app)
        val controls = DownloadControlStore(app)
        val url = "https://youtu.be/$VIDEO"
        val paused = coordinator.enqueue(url)
        // The block runs during the scheduled run: it waits until some bytes are recorded, then
        // sends the pause broadcast.
        DownloadHost.runScheduledJobs(app) {
            DownloadHost.awaitMain { (controls.readProgress(paused.id)?.bytesDownloaded ?: 0) > 0 }
            sendAction(DownloadActionReceiver.ACTION_PAUSE, paused.id)
        }
        assertEquals(DownloadJobState.PAUSED_BY_USER, state(paused.id))
        val kept = controls.readProgress(paused.id)!!
        // Progress is kept after pausing: at least one byte, and fewer than the total.
        assertTrue(kept.bytesDownloaded in 1 until kept.totalBytes!!)

        // Resume puts the job back to QUEUED; the next run finishes it to READY.
        coordinator.resume(paused.id)
        assertEquals(DownloadJobState.QUEUED, state(paused.id))
        DownloadHost.runScheduledJobs(app)
        assertEquals(DownloadJobState.READY, state(paused.id))

        val cancelled = coordinator.enqueue(url)
        DownloadHost.runScheduledJobs(app) {
            DownloadHost.awaitMain { (controls.readProgress(cancelled.id)?.bytesDownloaded ?: 0) > 0 }
            sendAction(DownloadActionReceiver.ACTION_CANCEL, cancelled.id)
        }
        assertEquals(DownloadJobState.CANCELLED, state(cancelled.id))
        // Cancelling also deletes the job's staging directory.
        assertFalse(controls.paths(cancelled.id).stagingDir.exists())
    }

    @Test
    fun recoveryRunsWaitingAndInterruptedDownloadsThroughTheEngineServiceThenTheirTranscodes() {
        catalogue()
        val coordinator = DownloadCoordinator(app)
        // scheduleImmediately false stores jobs without scheduling them. beginAttempt on the
        // second job makes it look like an attempt was under way when the process ended.
        val waiting = coordinator.enqueue("https://www.youtube.com/watch?v=$VIDEO", scheduleImmediately = false)
        val interrupted = coordinator.enqueue("https://m.youtube.com/watch?v=$VIDEO", scheduleImmediately = false)
        repository.beginAttempt(interrupted.id, System.currentTimeMillis())

        // Recovery picks up both the waiting job and the interrupted one.
        assertEquals(2, coordinator.recoverOutstanding())
        // The two recovered downloads run as work requests, and both must return Success.
        assertEquals(2, DownloadHost.runDownloadWork(app).count { it is ListenableWorker.Result.Success })

        assertEquals(DownloadJobState.TRANSCODING, state(waiting.id))
        assertEquals(DownloadJobState.TRANSCODING, state(interrupted.id))
        // Two attempts: the one begun before recovery and the one recovery ran.
        assertEquals(2, repository.get(interrupted.id)!!.attemptCount)
        // Each finished download left one transcode for recovery to find.
        assertEquals(2, TranscodeCoordinator(app).recoverOutstanding())

        // The process died after storing the transcode job, before the download moved on.
        NinaLibraryDbHelper.get(app).writableDatabase.execSQL("UPDATE download_job SET state = ? WHERE id = ?", arrayOf("DOWNLOADED_SOURCE", waiting.id.value))
        // The count rises from 2 to 3 with that row, and the following run still brings the job to
        // READY.
        assertEquals(3, TranscodeCoordinator(app).recoverOutstanding())
        DownloadHost.runScheduledJobs(app)
        assertEquals(DownloadJobState.READY, state(waiting.id))
    }

    @Test
    fun resolverAnswersHealthSearchAndInspectThroughTheEngine() {
        catalogue()
        // A health request succeeds and reports the runtime as ready.
        val health = resolve(ResolverRequest("health-1", ResolverOperation.HEALTH))
        assertTrue(health.ok && health.runtimeStatus!!.ready)

        val search = resolve(ResolverRequest("search-1", ResolverOperation.SEARCH_YOUTUBE, query = "nina trio"))
        // Search returns the catalogue entry as its canonical watch URL.
        assertEquals(listOf("https://www.youtube.com/watch?v=$VIDEO"), search.candidates.map { it.webpageUrl })

        val inspect = resolve(ResolverRequest("inspect-1", ResolverOperation.INSPECT_URL, url = "https://youtu.be/$VIDEO"))
        assertEquals("Canção do Teste", inspect.candidates.single().title)

        // An id absent from the catalogue gives a response with ok false.
        val unknown = resolve(ResolverRequest("inspect-2", ResolverOperation.INSPECT_URL, url = "https://youtu.be/missingVid1"))
        assertFalse(unknown.ok)
    }

    @Test
    fun unknownVideoRetriesLaterAndFullStorageWaitsEachWithAnIncident() {
        // A listed size of half of Long.MAX_VALUE makes the storage check fail for VIDEO.
        catalogue(filesize = Long.MAX_VALUE / 2)
        val coordinator = DownloadCoordinator(app)
        val unknown = coordinator.enqueue("https://www.youtube.com/watch?v=missingVid1")
        val noSpace = coordinator.enqueue("https://www.youtube.com/watch?v=$VIDEO")
        val before = System.currentTimeMillis()

        DownloadHost.runScheduledJobs(app)

        // The unknown video is diagnosed UNKNOWN and waits in RETRY_BACKOFF at least 30 s after
        // the run began, the first backoff step in DownloadRetryPlanner.
        val retrying = repository.get(unknown.id)!!
        assertEquals(DownloadJobState.PAUSED_BY_POLICY, retrying.state)
        assertEquals(DownloadPauseReason.RETRY_BACKOFF, retrying.pauseReason)
        assertEquals(FailureKind.UNKNOWN, retrying.lastFailureKind)
        assertTrue(retrying.nextAttemptAtMillis!! >= before + 30_000)
        val waiting = repository.get(noSpace.id)!!
        assertEquals(DownloadJobState.PAUSED_BY_POLICY, waiting.state)
        assertEquals(DownloadPauseReason.STORAGE, waiting.pauseReason)
        assertEquals(FailureKind.STORAGE, waiting.lastFailureKind)
        // A storage wait has no retry time; it waits on the policy instead.
        assertNull(waiting.nextAttemptAtMillis)
        // Each paused job opened one DOWNLOAD incident, one of each kind.
        val incidents = SqliteDiagnosticRepository(app).openIncidents().filter { it.component == IncidentComponent.DOWNLOAD }
        assertEquals(setOf(FailureKind.UNKNOWN, FailureKind.STORAGE), incidents.map { it.diagnosis.kind }.toSet())
    }

    private companion object {
        /**
         * The catalogue id used by every test; "missingVid1" is not in the catalogue.
         */
        const val VIDEO = "ninaTone001"
    }
}
