/*
 * Runs each scheduled transcode on a background thread for the system job scheduler. onStartJob
 * reads the transcode id, submits a TranscodeJobRunner run and returns true, so the system waits
 * for jobFinished. futures maps scheduler ids to running tasks so that onStopJob and onDestroy can
 * interrupt them. stopped records ids the system has already stopped, so a late completion for
 * them is not reported.
 */
package br.com.evsavo.ninaplayer.transcode

import android.app.job.JobParameters
import android.app.job.JobService
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class TranscodeJobService : JobService() {
    private val executor = Executors.newCachedThreadPool()
    private val stopped = ConcurrentHashMap.newKeySet<Int>()
    private val futures = ConcurrentHashMap<Int, java.util.concurrent.Future<*>>()

    override fun onStartJob(params: JobParameters): Boolean {
        // With no id there is nothing to run, and returning false ends the job at once.
        val jobId = params.extras.getString(EXTRA_JOB_ID) ?: return false
        stopped.remove(params.jobId)
        val future = executor.submit {
            try {
                val outcome = runCatching { TranscodeJobRunner(this).run(TranscodeJobId(jobId)) }
                    .getOrElse { TranscodeRunOutcome(false, true, "runner-crash", it.message) }
                if (!stopped.contains(params.jobId)) {
                    jobFinished(params, outcome.shouldReschedule)
                }
            } finally {
                futures.remove(params.jobId)
            }
        }
        futures[params.jobId] = future
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped.add(params.jobId)
        futures.remove(params.jobId)?.cancel(true)
        // Returning true asks the system to reschedule the interrupted job under its backoff
        // rules.
        return true
    }

    override fun onDestroy() {
        futures.values.forEach { it.cancel(true) }
        futures.clear()
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_JOB_ID = "transcode_job_id"
    }
}
