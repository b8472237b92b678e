/*
 * Chooses how a download job runs. On API 34 and later, an explicit user action first tries a
 * user-initiated JobScheduler job served by DownloadTransferJobService. Any other case, or a
 * rejected job, becomes unique WorkManager work run by DownloadFallbackWorker. Both paths carry
 * the job id under the worker's KEY_JOB_ID key and map the job's policy onto network, storage and
 * battery constraints. cancel clears both paths, so the caller need not know which one took the
 * job.
 */
package br.com.evsavo.ninaplayer.download

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PersistableBundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import br.com.evsavo.ninaplayer.core.download.DownloadJob
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import java.util.concurrent.TimeUnit

class DownloadScheduler(private val context: Context) {
    fun schedule(job: DownloadJob, explicitUserAction: Boolean) {
        if (Build.VERSION.SDK_INT >= 34 && explicitUserAction) {
            // Any result other than RESULT_SUCCESS falls through to the WorkManager path.
            if (scheduleUidt(job) == JobScheduler.RESULT_SUCCESS) return
        }
        scheduleWorker(job)
    }

    fun cancel(id: DownloadJobId) {
        // JobScheduler is consulted only on releases where a user-initiated job could have been
        // scheduled.
        if (Build.VERSION.SDK_INT >= 34) context.getSystemService(JobScheduler::class.java)!!.cancel(jobSchedulerId(id))
        WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName(id))
    }

    private fun scheduleUidt(job: DownloadJob): Int {
        val requestBuilder = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (!job.policy.allowMetered) requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val extras = PersistableBundle().apply { putString(DownloadFallbackWorker.KEY_JOB_ID, job.id.value) }
        val info = JobInfo.Builder(jobSchedulerId(job.id), ComponentName(context, DownloadTransferJobService::class.java))
            .setUserInitiated(true)
            .setRequiredNetwork(requestBuilder.build())
            .setRequiresStorageNotLow(job.policy.requireHealthyStorage)
            .setPersisted(true)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setExtras(extras)
            .apply {
                // The percentage itself is not checked here: any positive minimum without a
                // charging exemption becomes the system's battery-not-low constraint.
                if (job.policy.minimumBatteryPercent > 0 && !job.policy.allowBelowThresholdWhenCharging) {
                    setRequiresBatteryNotLow(true)
                }
                // A null or non-positive size leaves the estimate unset, and upload bytes are
                // given as zero.
                job.source.expectedBytes?.takeIf { it > 0 }?.let { setEstimatedNetworkBytes(it, 0L) }
            }
            .build()
        return context.getSystemService(JobScheduler::class.java)!!.schedule(info)
    }

    private fun scheduleWorker(job: DownloadJob) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (job.policy.allowMetered) NetworkType.CONNECTED else NetworkType.UNMETERED)
            .setRequiresStorageNotLow(job.policy.requireHealthyStorage)
            .apply {
                if (job.policy.minimumBatteryPercent > 0 && !job.policy.allowBelowThresholdWhenCharging) setRequiresBatteryNotLow(true)
            }
            .build()
        // A nextAttemptAtMillis 5000 ms ahead yields a 5000 ms initial delay, while null or a past
        // time yields 0 and no delay.
        val delay = ((job.nextAttemptAtMillis ?: 0L) - System.currentTimeMillis()).coerceAtLeast(0L)
        val request = OneTimeWorkRequestBuilder<DownloadFallbackWorker>()
            .setInputData(Data.Builder().putString(DownloadFallbackWorker.KEY_JOB_ID, job.id.value).build())
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .apply { if (delay > 0L) setInitialDelay(delay, TimeUnit.MILLISECONDS) }
            .addTag("ninaplayer-download").addTag("ninaplayer-download-${job.id.value}")
            .build()
        // REPLACE cancels any pending or running work for the same job before the new request is
        // queued.
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName(job.id), ExistingWorkPolicy.REPLACE, request)
    }

    private fun uniqueWorkName(id: DownloadJobId) = "ninaplayer-download-${id.value}"

    companion object {
        /**
         * Masking keeps the low 30 bits and the prefix sets bit 30, so ids lie in
         * 0x40000000..0x7fffffff and stay positive; for example, a hash of -1 maps to 0x7fffffff.
         */
        private const val UIDT_JOB_ID_PREFIX = 0x40000000
        private const val UIDT_JOB_ID_MASK = 0x3fffffff

        // Keeps user-initiated job ids in their own range, derived from the download id
        fun jobSchedulerId(id: DownloadJobId): Int = UIDT_JOB_ID_PREFIX or (id.value.hashCode() and UIDT_JOB_ID_MASK)
    }
}
