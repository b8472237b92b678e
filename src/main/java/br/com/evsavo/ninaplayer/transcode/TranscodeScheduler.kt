/*
 * Builds persisted JobScheduler entries that run TranscodeJobService for one transcode job,
 * passing the job id in the extras. It cancels those entries through the same derived scheduler
 * id. Because the scheduler id depends only on the transcode id, scheduling a job again replaces
 * its pending entry instead of adding another.
 */
package br.com.evsavo.ninaplayer.transcode

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJob
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobId

class TranscodeScheduler(
    private val context: Context,
) {
    fun schedule(job: TranscodeJob, minimumLatencyMillis: Long = 0L): Int {
        val extras = PersistableBundle().apply { putString(TranscodeJobService.EXTRA_JOB_ID, job.id.value) }
        val info = JobInfo.Builder(
            jobSchedulerId(job.id),
            ComponentName(context, TranscodeJobService::class.java),
        )
            .setPersisted(true)
            .setRequiresStorageNotLow(true)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setExtras(extras)
            .also { builder -> if (minimumLatencyMillis > 0) builder.setMinimumLatency(minimumLatencyMillis) }
            .build()
        return context.getSystemService(JobScheduler::class.java)!!.schedule(info)
    }

    fun cancel(id: TranscodeJobId) {
        context.getSystemService(JobScheduler::class.java)!!.cancel(jobSchedulerId(id))
    }

    companion object {
        private const val TRANSCODE_JOB_ID_PREFIX = 0x20000000
        private const val TRANSCODE_JOB_ID_MASK = 0x0FFFFFFF

        fun jobSchedulerId(id: TranscodeJobId): Int =
            TRANSCODE_JOB_ID_PREFIX or (id.value.hashCode() and TRANSCODE_JOB_ID_MASK)
    }
}
