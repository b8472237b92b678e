/*
 * Runs embedded downloader work for bound clients on a single background thread. Each client call
 * is queued, run through the lazily built bridge or a job runner, and turned into a JSON string.
 * That string is saved as a diagnostic file and then sent back through the client's callback. Any
 * failure, including a thrown exception, comes back as a JSON error object rather than reaching
 * the caller.
 */
package br.com.evsavo.ninaplayer.engine

import android.app.Service
import android.content.Intent
import android.os.IBinder
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.download.DownloadJobRunner
import br.com.evsavo.ninaplayer.runtime.PythonBridge
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

class DownloadEngineService : Service() {
    /**
     * One thread runs queued requests one at a time, in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ninaplayer-download-engine")
    }
    /**
     * Built on first use. Kotlin's default lazy is synchronized, so the status call and queued
     * jobs share one instance.
     */
    private val bridge by lazy { PythonBridge(applicationContext) }

    private val binder = object : IDownloadEngine.Stub() {
        // Runs on the caller's binder thread rather than the executor, so it can overlap a running
        // job.
        override fun runtimeStatus(): String =
            runCatching { bridge.runtimeStatus().toString() }.getOrElse { failureResponse("status", it) }

        override fun submit(requestJson: String?, callback: IDownloadEngineCallback?) {
            // A blank request or missing callback is dropped silently, and no result is ever
            // delivered.
            if (requestJson.isNullOrBlank() || callback == null) return
            executor.execute {
                val response = runCatching { bridge.runJson(requestJson) }
                    .getOrElse { failureResponse("runtime", it) }
                persistDiagnostic(response)
                // A throwing callback, such as a dead client process, is ignored so the worker
                // thread keeps serving the queue.
                runCatching { callback.onResult(response) }
            }
        }

        override fun executeJob(jobId: String?, callback: IDownloadEngineCallback?) {
            if (jobId.isNullOrBlank() || callback == null) return
            executor.execute {
                val response = runCatching {
                    DownloadJobRunner(applicationContext, bridge = bridge)
                        .run(DownloadJobId(jobId))
                        .toJson()
                }.getOrElse { failureResponse("download-job", it) }
                persistDiagnostic(response)
                runCatching { callback.onResult(response) }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        // Interrupts the running task and discards queued ones, whose callbacks are then never
        // called.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Builds JSON such as
     * {"ok":false,"stage":"runtime","errorType":"IOException","diagnosticText":"..."}. The stage
     * names which call failed.
     */
    private fun failureResponse(
        stage: String,
        error: Throwable,
    ): String = JSONObject()
        .put("ok", false)
        .put("stage", stage)
        .put("errorType", error.javaClass.simpleName)
        .put("diagnosticText", error.message ?: "embedded downloader failure")
        .toString()

    private fun persistDiagnostic(response: String) {
        val directory = File(filesDir, "ninaplayer-diagnostics/download").apply { mkdirs() }
        // File names use the current time in milliseconds, so the newest result has the largest
        // timestamp.
        val file = File(directory, "resolver-${System.currentTimeMillis()}.json")
        runCatching { file.writeText(response) }
        // Keep only the 20 most recent diagnostics.
        directory.listFiles()
            ?.sortedByDescending { it.lastModified() }
            ?.drop(20)
            ?.forEach { stale -> stale.delete() }
    }
}
