/*
 * Turns finished source downloads into MP3 transcode jobs, keeping the download row, the transcode
 * row and the system job schedule in step. Enqueueing reads the download and builds a job with its
 * metadata and the chosen storage destination. It stores the job, moves the download to
 * TRANSCODING and hands the stored job to the scheduler. Cancelling marks the job CANCELLED, drops
 * its scheduled work and deletes any staging file. Recovery re-enqueues downloads left in
 * DOWNLOADED_SOURCE, then resets interrupted or failed jobs and schedules them again.
 */
package br.com.evsavo.ninaplayer.transcode

import android.content.Context
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.transcode.Mp3OutputProfile
import br.com.evsavo.ninaplayer.core.transcode.PublishDestinationKind
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJob
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobId
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState
import br.com.evsavo.ninaplayer.core.transcode.TranscodeTrackMetadata
import br.com.evsavo.ninaplayer.download.SqliteDownloadRepository
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences
import java.io.File
import java.util.UUID

class TranscodeCoordinator(context: Context) {

    /**
     * The application context is kept so the coordinator does not hold a shorter-lived context,
     * and every repository and helper below is built from it.
     */
    private val appContext = context.applicationContext

    private val repository = SqliteTranscodeRepository(appContext)

    private val downloads = SqliteDownloadRepository(appContext)

    private val scheduler = TranscodeScheduler(appContext)

    private val storage = MusicStoragePreferences(appContext)

    /**
     * Returns the existing job for this download rather than creating a second one, and
     * reschedules it unless it is READY or CANCELLED, moving a download still in DOWNLOADED_SOURCE
     * on to TRANSCODING. Returns null if the download is missing, not in DOWNLOADED_SOURCE, has no
     * output path, or its file no longer exists.
     */
    fun enqueueFromDownload(downloadId: DownloadJobId, nowMillis: Long = System.currentTimeMillis()): TranscodeJob? {
        val existing = repository.getByDownload(downloadId)
        if (existing != null) {
            // READY and CANCELLED are treated as final here, so such a job is returned unchanged
            // and nothing is scheduled.
            if (existing.state !in setOf(TranscodeJobState.READY, TranscodeJobState.CANCELLED)) {
                // Only a download still in DOWNLOADED_SOURCE is moved on; a download in any other
                // state is left alone while the job is rescheduled.
                if (downloads.get(downloadId)?.state == DownloadJobState.DOWNLOADED_SOURCE) {
                    downloads.transition(downloadId, DownloadJobState.TRANSCODING, nowMillis)
                }
                scheduler.schedule(existing)
            }
            return existing
        }
        val download = downloads.get(downloadId) ?: return null
        if (download.state != DownloadJobState.DOWNLOADED_SOURCE) return null
        val sourcePath = download.progress.outputPath ?: return null
        if (!File(sourcePath).isFile) return null
        val src = download.sourceMetadata
        // The title falls back from the extracted title to the source hint to a fixed default,
        // skipping blank values at each step; for example, a blank title with the hint "Live"
        // gives "Live".
        val title = src?.title?.takeIf { it.isNotBlank() }
            ?: download.source.titleHint?.takeIf { it.isNotBlank() }
            ?: "Música"
        val artist = src?.artist?.takeIf { it.isNotBlank() } ?: "Artista desconhecido"
        val dest = storage.destination()
        val job = TranscodeJob(
            id = TranscodeJobId("tr_${downloadId.value}"),
            downloadJobId = downloadId,
            sourcePath = sourcePath,
            publishToken = UUID.randomUUID().toString().replace("-", ""),
            metadata = TranscodeTrackMetadata(
                title = title,
                artist = artist,
                album = src?.album,
                year = src?.year,
                artworkPath = src?.artworkPath,
            ),
            destinationKind = when (dest) {
                // The when covers both destination kinds, and only SafTree carries a tree URI, so
                // destinationTreeUri is null for the default destination.
                MusicStoragePreferences.Destination.DefaultMusicMp3 -> PublishDestinationKind.MEDIASTORE_DEFAULT
                is MusicStoragePreferences.Destination.SafTree -> PublishDestinationKind.SAF_TREE
            },
            destinationTreeUri = (dest as? MusicStoragePreferences.Destination.SafTree)?.uri?.toString(),
            profile = Mp3OutputProfile(bitrateKbps = 192),
            createdAtMillis = nowMillis,
            updatedAtMillis = nowMillis,
        )
        // The job row is stored before the download leaves DOWNLOADED_SOURCE. If the process dies
        // in between, recoverOutstanding sees the download again, moves it on and reschedules the
        // existing job.
        val inserted = repository.enqueue(job)
        downloads.transition(downloadId, DownloadJobState.TRANSCODING, nowMillis)
        scheduler.schedule(inserted)
        return inserted
    }

    /**
     * Does nothing when there is no job or it is already READY or CANCELLED, and it never changes
     * the download row.
     */
    fun cancelByDownload(downloadId: DownloadJobId) {
        val job = repository.getByDownload(downloadId) ?: return
        if (job.state !in setOf(TranscodeJobState.READY, TranscodeJobState.CANCELLED)) {
            repository.transition(job.id, TranscodeJobState.CANCELLED, System.currentTimeMillis())
            scheduler.cancel(job.id)
            // A failed delete is swallowed so that cancelling still completes.
            job.stagingOutputPath?.let { runCatching { File(it).delete() } }
        }
    }

    /**
     * Returns the number of stuck downloads plus recoverable jobs it examined, not how many it
     * scheduled.
     */
    fun recoverOutstanding(nowMillis: Long = System.currentTimeMillis()): Int {
        val sourceOnly = downloads.listByState(DownloadJobState.DOWNLOADED_SOURCE)
        sourceOnly.forEach {
            enqueueFromDownload(it.id, nowMillis)
        }
        val jobs = repository.listRecoverable()
        jobs.forEach { job ->
            val recovered = when (job.state) {
                TranscodeJobState.TRANSCODING, TranscodeJobState.PUBLISHING ->
                    repository.recoverInterrupted(job.id, nowMillis) ?: return@forEach
                TranscodeJobState.FAILED ->
                    repository.transition(job.id, TranscodeJobState.QUEUED, nowMillis)
                else -> job
            }
            scheduler.schedule(recovered)
        }
        return sourceOnly.size + jobs.size
    }
}
