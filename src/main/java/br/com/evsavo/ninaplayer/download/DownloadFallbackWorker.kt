/*
 * Runs one download as foreground WorkManager work. doWork takes the job id from input data, shows
 * a notification with pause and cancel actions, hands the id to DownloadEngineClient and turns its
 * outcome into retry or success. If the worker is stopped, the finally block reads the job's
 * stored state and writes a matching pause or cancel signal to the control store. A job still
 * downloading at that point is also moved to a policy pause.
 */
package br.com.evsavo.ninaplayer.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import br.com.evsavo.ninaplayer.core.download.DownloadControlAction
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.download.DownloadPauseReason

class DownloadFallbackWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    @Volatile
    private var activeId: String? = null

    override suspend fun doWork(): Result {
        // A missing id fails the work at once rather than retrying, since the input data stays the
        // same on every later run.
        val id = DownloadJobId(inputData.getString(KEY_JOB_ID) ?: return Result.failure())
        activeId = id.value
        try {
            setForeground(foregroundInfo(id))
            val outcome = DownloadEngineClient(applicationContext).execute(id.value)
            // Retry hands the timing back to WorkManager, which applies the 30-second exponential
            // backoff that DownloadScheduler sets on the request.
            return if (outcome.shouldReschedule) Result.retry() else Result.success()
        } finally {
            // This runs even when the coroutine is cancelled, and isStopped tells a stop apart
            // from a normal finish or an engine exception.
            if (isStopped) handleStopped(id)
            activeId = null
        }
    }

    private fun handleStopped(id: DownloadJobId) {
        val repo = SqliteDownloadRepository(applicationContext)
        val state = repo.get(id)?.state
        // A null state, meaning no stored job, falls to the else branch, which signals a pause but
        // changes nothing in the repository.
        when (state) {
            DownloadJobState.PAUSED_BY_USER -> DownloadControlStore(applicationContext).signal(id, DownloadControlAction.PAUSE, "user-pause")
            DownloadJobState.CANCELLED -> DownloadControlStore(applicationContext).signal(id, DownloadControlAction.CANCEL, "worker-cancelled")
            else -> {
                DownloadControlStore(applicationContext).signal(id, DownloadControlAction.PAUSE, "worker-stopped")
                // Only an actively downloading job is moved to a policy pause, and runCatching
                // keeps a failed transition from throwing out of the finally block.
                if (state == DownloadJobState.DOWNLOADING) runCatching { repo.transition(id, DownloadJobState.PAUSED_BY_POLICY, System.currentTimeMillis(), DownloadPauseReason.SYSTEM) }
            }
        }
    }

    private fun foregroundInfo(id: DownloadJobId): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW))
        // The job's hash is combined with a different constant for pause and for cancel, so the
        // two broadcasts get separate request codes.
        val pause = PendingIntent.getBroadcast(applicationContext, id.value.hashCode() xor 0x150, Intent(applicationContext, DownloadActionReceiver::class.java).setAction("br.com.evsavo.ninaplayer.download.PAUSE").putExtra(KEY_JOB_ID, id.value), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val cancel = PendingIntent.getBroadcast(applicationContext, id.value.hashCode() xor 0x143, Intent(applicationContext, DownloadActionReceiver::class.java).setAction("br.com.evsavo.ninaplayer.download.CANCEL").putExtra(KEY_JOB_ID, id.value), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(br.com.evsavo.ninaplayer.R.drawable.ic_launcher_foreground)
            .setContentTitle("NinaPlayer").setContentText("Continuando download…").setOnlyAlertOnce(true).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Pausar", pause).build())
            .addAction(Notification.Action.Builder(null, "Cancelar", cancel).build())
            .build()
        // Ids fall in 24144..28239; for example, a hash whose low 12 bits are 0x00a gives 24154.
        val notifId = 24144 + (id.value.hashCode() and 0xfff)
        return if (Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(notifId, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notifId, notification)
        }
    }

    companion object {
        const val KEY_JOB_ID = "ninaplayer_download_job_id"
        private const val CHANNEL_ID = "ninaplayer-downloads"
    }
}
