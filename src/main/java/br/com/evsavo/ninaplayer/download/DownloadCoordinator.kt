/*
 * Manages download jobs by pairing each state change stored in the SQLite repository with a
 * control signal and a scheduler call. enqueue creates a user-requested job. start, pause, resume
 * and cancel first load the job and return silently if it is missing or its state forbids the
 * action. Each writes any new state before signalling and then schedules or cancels work. cancel
 * also stops transcoding, drops playlist candidates and notifies the library. recoverOutstanding
 * cleans up cancelled jobs and reschedules recoverable ones with the RECOVERY intent.
 */
package br.com.evsavo.ninaplayer.download

import android.content.Context
import br.com.evsavo.ninaplayer.core.download.DownloadControlAction
import br.com.evsavo.ninaplayer.core.download.DownloadIntent
import br.com.evsavo.ninaplayer.core.download.DownloadJob
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.download.DownloadPauseReason
import br.com.evsavo.ninaplayer.core.download.DownloadPolicy
import br.com.evsavo.ninaplayer.core.download.DownloadSource
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import br.com.evsavo.ninaplayer.transcode.TranscodeCoordinator
import java.util.UUID

class DownloadCoordinator(context: Context) {
    private val appContext = context.applicationContext
    private val repository = SqliteDownloadRepository(appContext)
    private val controls = DownloadControlStore(appContext)
    private val scheduler = DownloadScheduler(appContext)

    fun enqueue(
        url: String,
        titleHint: String? = null,
        expectedBytes: Long? = null,
        policy: DownloadPolicy = DownloadPolicy(),
        nowMillis: Long = System.currentTimeMillis(),
        scheduleImmediately: Boolean = true,
    ): DownloadJob {
        val job = DownloadJob(
            id = DownloadJobId(UUID.randomUUID().toString()),
            source = DownloadSource(
                url = url,
                titleHint = titleHint,
                expectedBytes = expectedBytes,
            ),
            policy = policy,
            intent = DownloadIntent.USER_REQUESTED,
            createdAtMillis = nowMillis,
            updatedAtMillis = nowMillis,
        )
        // The job is stored and given a RUN control even when scheduleImmediately is false; in
        // that case no work is scheduled until another call schedules it.
        repository.enqueue(job)
        controls.signal(job.id, DownloadControlAction.RUN)
        if (scheduleImmediately) {
            scheduler.schedule(job, explicitUserAction = true)
        }
        return job
    }

    fun start(id: DownloadJobId) {
        val job = repository.get(id) ?: return
        // Unlike resume, start changes no stored state; it only signals RUN with reason
        // "playlist-ready" and schedules the job as loaded.
        if (job.state in terminalStates || job.state == DownloadJobState.PAUSED_BY_USER) return
        controls.signal(id, DownloadControlAction.RUN, "playlist-ready")
        scheduler.schedule(job, explicitUserAction = true)
    }

    fun pause(id: DownloadJobId) {
        val job = repository.get(id) ?: return
        if (job.state == DownloadJobState.PAUSED_BY_USER || job.state in terminalStates) return
        // The state is written before the PAUSE signal and before scheduled work is cancelled.
        repository.transition(
            id = id,
            to = DownloadJobState.PAUSED_BY_USER,
            nowMillis = System.currentTimeMillis(),
            pauseReason = DownloadPauseReason.USER,
        )
        controls.signal(id, DownloadControlAction.PAUSE, "user")
        scheduler.cancel(id)
    }

    fun resume(id: DownloadJobId) {
        val job = repository.get(id) ?: return
        // FAILED is in resumableStates, so resume also retries failed jobs; the row returned by
        // the QUEUED transition is the one that gets scheduled.
        if (job.state !in resumableStates) return
        val queued = repository.transition(
            id = id,
            to = DownloadJobState.QUEUED,
            nowMillis = System.currentTimeMillis(),
        )
        controls.signal(id, DownloadControlAction.RUN, "user-resume")
        scheduler.schedule(queued, explicitUserAction = true)
    }

    fun cancel(id: DownloadJobId) {
        val job = repository.get(id) ?: return
        // cancel accepts DOWNLOADED_SOURCE and TRANSCODING, which start and pause treat as
        // terminal; only CANCELLED and READY are refused.
        if (job.state == DownloadJobState.CANCELLED || job.state == DownloadJobState.READY) return
        repository.transition(
            id = id,
            to = DownloadJobState.CANCELLED,
            nowMillis = System.currentTimeMillis(),
        )
        controls.signal(id, DownloadControlAction.CANCEL, "user")
        scheduler.cancel(id)
        // job holds the state from before the transition, so this tests the state the job was in
        // when cancel was called.
        if (job.state == DownloadJobState.TRANSCODING) {
            TranscodeCoordinator(appContext).cancelByDownload(id)
        }
        // Control cleanup is deferred for jobs that were actively DOWNLOADING or RESOLVING;
        // recoverOutstanding cleans every cancelled job on its next run.
        if (job.state !in setOf(DownloadJobState.DOWNLOADING, DownloadJobState.RESOLVING)) {
            controls.cleanupCancelled(id)
        }
        // Playlist candidates are removed and the library notified whatever the previous state
        // was.
        SqlitePlaylistCandidateRepository(appContext).removeByDownload(id.value, System.currentTimeMillis())
        LibraryChangeSignal.notify(appContext)
    }

    fun recoverOutstanding(nowMillis: Long = System.currentTimeMillis()): Int {
        // This covers every cancelled job, including those whose cleanup cancel skipped.
        repository.listCancelled().forEach { job ->
            controls.cleanupCancelled(job.id)
        }
        val jobs = repository.listRecoverable()
        jobs.forEach { job ->
            val recovered = if (job.state in setOf(DownloadJobState.DOWNLOADING, DownloadJobState.RESOLVING)) {
                // A null from recoverInterrupted skips the RUN signal, and the job is only
                // rescheduled to start once that lease has ended, 130 s later (nowMillis + 130_000).
                repository.recoverInterrupted(job.id, nowMillis)
                    ?: scheduler.schedule(
                        job.copy(intent = DownloadIntent.RECOVERY, nextAttemptAtMillis = nowMillis + RECOVERY_LEASE_GRACE_MS),
                        explicitUserAction = false,
                    ).let { return@forEach }
            } else {
                // Recoverable jobs that were not interrupted mid-transfer are signalled and
                // rescheduled as stored.
                job
            }
            controls.signal(recovered.id, DownloadControlAction.RUN, "recovery")
            // Recovery scheduling passes explicitUserAction = false, unlike every user-facing
            // method above.
            scheduler.schedule(recovered.copy(intent = DownloadIntent.RECOVERY), explicitUserAction = false)
        }
        // The count includes jobs deferred through the lease path; for example, if 3 jobs are
        // listed and 1 is deferred, the result is still 3.
        return jobs.size
    }

    fun get(id: DownloadJobId): DownloadJob? = repository.get(id)

    private companion object {
        const val RECOVERY_LEASE_GRACE_MS = 130_000L

        // Used only by start and pause to refuse the action; cancel and resume use their own
        // checks.
        val terminalStates = setOf(
            DownloadJobState.DOWNLOADED_SOURCE,
            DownloadJobState.TRANSCODING,
            DownloadJobState.READY,
            DownloadJobState.CANCELLED,
        )

        // Only jobs in these states can be moved back to QUEUED by resume.
        val resumableStates = setOf(
            DownloadJobState.PAUSED_BY_USER,
            DownloadJobState.PAUSED_BY_POLICY,
            DownloadJobState.WAITING_POLICY,
            DownloadJobState.FAILED,
        )
    }
}
