/*
 * Runs a download as a user-initiated transfer job on Android 14 and later. onStartJob reads the
 * job id from the extras and attaches an ongoing notification with pause and cancel actions. It
 * then hands the work to a background thread, which runs DownloadJobRunner and reports through
 * jobFinished whether to reschedule. onStopJob reads the stored job state, signals the runner
 * through DownloadControlStore, and decides whether the system should retry. onDestroy interrupts
 * the worker thread.
 */
package br.com.evsavo.ninaplayer.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import br.com.evsavo.ninaplayer.MainActivity
import br.com.evsavo.ninaplayer.R
import br.com.evsavo.ninaplayer.core.download.DownloadControlAction
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.download.DownloadPauseReason
import java.util.concurrent.Executors

/**
 * Executa downloads como job de transferência iniciada pelo usuário (UIDT).
 */
class DownloadTransferJobService : JobService() {
    /**
     * A single named thread, so runs started by repeated onStartJob calls on this instance execute
     * one after another rather than concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "ninaplayer-uidt") }

    override fun onStartJob(params: JobParameters): Boolean {
        // Below Android 14 the notification call for user-initiated jobs is unavailable, so
        // returning false ends the job without doing any work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        // Missing extras or a missing id also ends the job at once with false.
        val jobId = params.extras?.getString(EXTRA_JOB_ID)?.let(::DownloadJobId) ?: return false
        // The channel must exist before the notification is attached; creating it again with the
        // same id on later starts is allowed.
        ensureChannel()
        // With the REMOVE policy, the notification is cleared when the job ends.
        setNotification(
            params,
            notificationId(jobId),
            notification(jobId, "Baixando música…"),
            JobService.JOB_END_NOTIFICATION_POLICY_REMOVE,
        )
        executor.execute {
            // Any throwable from the runner becomes a failure outcome tagged "uidt-runner-failed"
            // with its message, so jobFinished is still reached.
            val outcome = try {
                DownloadJobRunner(applicationContext).run(jobId)
            } catch (throwable: Throwable) {
                DownloadRunOutcome(
                    false,
                    true,
                    "uidt-runner-failed",
                    throwable.message,
                )
            }
            // Called from the worker thread once the run is done; the flag tells the scheduler
            // whether to run the job again later.
            jobFinished(params, outcome.shouldReschedule)
        }
        // Returning true tells the scheduler the work goes on in the background until jobFinished
        // is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Without an id nothing can be signalled, so true simply asks for a reschedule.
        val jobId = params.extras?.getString(EXTRA_JOB_ID)?.let(::DownloadJobId) ?: return true
        val repository = SqliteDownloadRepository(applicationContext)
        val current = repository.get(jobId)
        // For onStopJob, returning false means the job is not rescheduled and returning true means
        // it is.
        return when (current?.state) {
            // The user already paused the job, so the runner is told to pause and the job is not
            // rescheduled.
            DownloadJobState.PAUSED_BY_USER -> {
                DownloadControlStore(applicationContext).signal(jobId, DownloadControlAction.PAUSE, "user-pause")
                false
            }
            DownloadJobState.CANCELLED -> {
                DownloadControlStore(applicationContext).signal(jobId, DownloadControlAction.CANCEL, "job-cancelled")
                false
            }
            else -> {
                // stopReason exists only from API 31; older versions record -1, giving the reason
                // text "system-stop:-1".
                val stopReason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.stopReason else -1
                // Política/sistema interrompeu: transferência vira adormecida apenas se ainda estava ativa.
                DownloadControlStore(applicationContext).signal(jobId, DownloadControlAction.PAUSE, "system-stop:$stopReason")
                // Failures while writing the new state are swallowed, so the method still returns
                // true.
                runCatching {
                    // Only a job still DOWNLOADING moves to PAUSED_BY_POLICY; any other state, or
                    // a job that was not found, is left unchanged.
                    if (current?.state == DownloadJobState.DOWNLOADING) {
                        repository.transition(
                            jobId,
                            DownloadJobState.PAUSED_BY_POLICY,
                            System.currentTimeMillis(),
                            DownloadPauseReason.SYSTEM,
                        )
                    }
                }
                true
            }
        }

    }

    override fun onDestroy() {
        // shutdownNow interrupts the thread running the download.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Builds the ongoing notification; each PendingIntent gets a request code derived from the job
     * id, so every job and action keeps its own intent.
     */
    private fun notification(jobId: DownloadJobId, content: String): Notification {
        val activityIntent = PendingIntent.getActivity(
            this,
            jobId.hashCode(),
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        // XOR with 'P' for pause and 'C' for cancel gives request codes that differ from each
        // other and from the activity's code for the same job.
        val pauseIntent = PendingIntent.getBroadcast(
            this,
            jobId.hashCode() xor 'P'.code,
            Intent(this, DownloadActionReceiver::class.java).setAction("br.com.evsavo.ninaplayer.download.PAUSE").putExtra(EXTRA_JOB_ID, jobId.value),
            PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        val cancelIntent = PendingIntent.getBroadcast(
            this,
            jobId.hashCode() xor 'C'.code,
            Intent(this, DownloadActionReceiver::class.java).setAction("br.com.evsavo.ninaplayer.download.CANCEL").putExtra(EXTRA_JOB_ID, jobId.value),
            PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        // setOnlyAlertOnce keeps repeated posts silent, and setOngoing stops the user from swiping
        // the notification away.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("NinaPlayer")
            .setContentText(content)
            .setContentIntent(activityIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Pausar", pauseIntent).build())
            .addAction(Notification.Action.Builder(null, "Cancelar", cancelIntent).build())
            .build()
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * Keeps the low 12 bits of the hash, so ids fall between 20048 and 24143; for example, hash
     * 0x1234 gives 0x234 = 564, so the id is 20612.
     */
    private fun notificationId(jobId: DownloadJobId): Int = 20_048 + (jobId.hashCode() and 0xFFF)

    companion object {
        const val EXTRA_JOB_ID = "ninaplayer_download_job_id"
        const val CHANNEL_ID = "ninaplayer-downloads"
    }
}
