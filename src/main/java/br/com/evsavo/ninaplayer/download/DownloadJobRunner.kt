/*
 * Runs one download job through the Python runtime and records the result in the repository. The
 * job is read and its state checked, a lease is claimed, and the job is read and checked again.
 * The policy gate is then evaluated and an attempt begins. After that, a blocking JSON request
 * goes to the bridge and its reply is mapped to state transitions and a DownloadRunOutcome. While
 * the bridge call blocks, a single-thread scheduler copies checkpointed progress into the
 * repository and renews the lease each second. The finally block stops the scheduler and releases
 * the lease. Runtime failures are classified and reported, sometimes with a health probe, and then
 * sent to the retry planner.
 */
package br.com.evsavo.ninaplayer.download

import android.content.Context

import br.com.evsavo.ninaplayer.core.diagnostics.FailureClassifier
import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.download.DownloadControlAction
import br.com.evsavo.ninaplayer.core.download.DownloadGate
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.download.DownloadPauseReason
import br.com.evsavo.ninaplayer.core.download.DownloadPolicyEvaluator
import br.com.evsavo.ninaplayer.core.download.DownloadProgress
import br.com.evsavo.ninaplayer.core.download.DownloadRetryPlanner
import br.com.evsavo.ninaplayer.core.download.DownloadSourceMetadata
import br.com.evsavo.ninaplayer.core.download.RetryDisposition
import br.com.evsavo.ninaplayer.diagnostics.DiagnosticReporter
import br.com.evsavo.ninaplayer.runtime.PythonBridge
import br.com.evsavo.ninaplayer.transcode.TranscodeCoordinator

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-job state of its own; each call to run builds its own lease owner, scheduler and
 * attempt, so one instance can serve several jobs.
 */
class DownloadJobRunner(
    private val context: Context,
    private val repository: SqliteDownloadRepository = SqliteDownloadRepository(context),
    private val controls: DownloadControlStore = DownloadControlStore(context),
    private val bridge: PythonBridge = PythonBridge(context),
    private val diagnostics: DiagnosticReporter = DiagnosticReporter(context),
) {

    /**
     * Returns early without a lease for jobs that are missing, cancelled, paused by the user or
     * already past the download stage; only the lease holder may start an attempt.
     */
    fun run(id: DownloadJobId): DownloadRunOutcome {
        val now = System.currentTimeMillis()
        val initial = repository.get(id) ?: return DownloadRunOutcome(false, false, "missing-job", null)
        if (initial.state == DownloadJobState.CANCELLED) {
            controls.cleanupCancelled(id)
            return DownloadRunOutcome(true, false, "cancelled", null)
        }
        if (initial.state == DownloadJobState.PAUSED_BY_USER) return DownloadRunOutcome(true, false, "paused-user", null)
        // Each of these states means the source file already exists, so the job is reported as
        // done rather than downloaded again.
        if (initial.state in setOf(DownloadJobState.DOWNLOADED_SOURCE, DownloadJobState.TRANSCODING, DownloadJobState.READY)) {
            return DownloadRunOutcome(true, false, "already-downloaded", null)
        }
        // Process id plus a random UUID gives each call a distinct owner, even for two runners in
        // the same process.
        val leaseOwner = "${android.os.Process.myPid()}-${UUID.randomUUID()}"
        // Another holder owns the lease, so this call does nothing; the second flag is true, as it
        // is for policy pauses and retries.
        if (!repository.claimLease(id, leaseOwner, now)) return DownloadRunOutcome(true, true, "leased", null)
        val checkpoint = Executors.newSingleThreadScheduledExecutor { Thread(it, "ninaplayer-download-checkpoint") }
        try {
            // Re-read after the lease is won, because the state can change between the first read
            // and the claim, and checked again as above. A job removed in that window still
            // releases the lease in the finally block.
            val job = repository.get(id) ?: return DownloadRunOutcome(false, false, "missing-job", null)
            if (job.state == DownloadJobState.CANCELLED) {
                controls.cleanupCancelled(id)
                return DownloadRunOutcome(true, false, "cancelled", null)
            }
            if (job.state == DownloadJobState.PAUSED_BY_USER) return DownloadRunOutcome(true, false, "paused-user", null)
            if (job.state in setOf(DownloadJobState.DOWNLOADED_SOURCE, DownloadJobState.TRANSCODING, DownloadJobState.READY)) {
                return DownloadRunOutcome(true, false, "already-downloaded", null)
            }
            val conditions = AndroidDownloadConditions(context).snapshot(job.source.expectedBytes)
            val gate = DownloadPolicyEvaluator.evaluate(job.policy, conditions)
            // Any gate other than ALLOW is stored as a policy pause, and the control store gets a
            // PAUSE signal tagged, for example, "policy:WAITING_WIFI"; the outcome label becomes
            // "policy-waiting_wifi".
            if (gate != DownloadGate.ALLOW) {
                repository.transition(id, DownloadJobState.PAUSED_BY_POLICY, System.currentTimeMillis(), pauseReason(gate))
                controls.signal(id, DownloadControlAction.PAUSE, "policy:${gate.name}")
                return DownloadRunOutcome(true, true, "policy-${gate.name.lowercase()}", null)
            }
            // The RUN signal is written before the attempt begins.
            controls.signal(id, DownloadControlAction.RUN)
            // The returned attempt number keys the request id and every later finishAttempt call,
            // and it is passed to the retry planner as the attempt count.
            val attempt = repository.beginAttempt(id, System.currentTimeMillis())
            val paths = controls.paths(id)
            paths.stagingDir.mkdirs()
            // Every second while the runtime works: persist its checkpointed progress and keep the lease alive.
            checkpoint.scheduleAtFixedRate({
                runCatching {
                    controls.readProgress(id)?.let { repository.updateProgress(id, it, System.currentTimeMillis()) }
                    repository.renewLease(id, leaseOwner, System.currentTimeMillis())
                }
            }, 0, 1, TimeUnit.SECONDS)
            // For job "abc" on attempt 3, the requestId is "download-abc-3". The "_runtime" paths
            // tell the runtime where to stage files, write checkpoints and read control signals.
            val request = JSONObject()
                .put("requestId", "download-${id.value}-$attempt")
                .put("operation", "DOWNLOAD_SOURCE")
                .put("jobId", id.value)
                .put("url", job.source.url)
                .put("_runtime", JSONObject()
                    .put("stagingDir", paths.stagingDir.absolutePath)
                    .put("checkpointPath", paths.checkpointFile.absolutePath)
                    .put("controlPath", paths.controlFile.absolutePath))
            // Blocks until the runtime returns; the scheduled ticks are the only work done in the
            // meantime.
            val raw = bridge.runJson(request.toString())
            // One last progress read after the runtime returns, because the last tick may have run
            // before the final checkpoint was written.
            controls.readProgress(id)?.let { repository.updateProgress(id, it, System.currentTimeMillis()) }
            return handleRuntimeResponse(id, attempt, raw)
        } finally {
            // Cancels future ticks before the lease is released.
            checkpoint.shutdownNow()
            repository.releaseLease(id, leaseOwner)
        }
    }

    /**
     * Converts the runtime's JSON reply into repository updates; every branch closes the attempt
     * with finishAttempt.
     */
    private fun handleRuntimeResponse(id: DownloadJobId, attempt: Int, raw: String): DownloadRunOutcome {
        val now = System.currentTimeMillis()
        // An unparsable reply goes straight to FAILED and bypasses the retry planner, unlike the
        // failures passed to runtimeFailure.
        val root = runCatching { JSONObject(raw) }.getOrElse { error ->
            val detail = "Invalid downloader response: ${error.message}"
            repository.finishAttempt(id, attempt, now, "invalid-response", detail = detail)
            repository.transition(id, DownloadJobState.FAILED, now, lastError = detail)
            val incident = diagnostics.report(FailureObservation(IncidentComponent.DOWNLOAD, "runtime-response", detail, retriesAttempted = attempt, observedAtMillis = now))
            return DownloadRunOutcome(false, false, "invalid-response", incident.diagnosis.userMessagePtBr)
        }
        // Blank parts are dropped, e.g. an empty diagnosticText with logs "a" and "b" gives the
        // detail "a\nb". The result is cut to 12,000 characters.
        if (!root.optBoolean("ok")) {
            val logs = root.optJSONArray("logs")?.joinStrings().orEmpty()
            val detail = listOf(root.optString("diagnosticText").takeIf { it.isNotBlank() }, logs.takeIf { it.isNotBlank() })
                .filterNotNull()
                .joinToString("\n")
                .take(12_000)
            return runtimeFailure(id, attempt, detail, root.optString("errorType"))
        }

        // A missing data object gives an empty status, which falls through to the else branch as a
        // failure.
        val data = root.optJSONObject("data") ?: JSONObject()
        return when (data.optString("status")) {
            "downloaded" -> {
                val progress = DownloadProgress(
                    bytesDownloaded = data.optLong("downloadedBytes", 0L),
                    totalBytes = data.longOrNull("totalBytes"),
                    outputPath = data.stringOrNull("outputPath"),
                )
                val metadata = DownloadSourceMetadata(
                    title = data.stringOrNull("title"),
                    artist = data.stringOrNull("artist"),
                    album = data.stringOrNull("album"),
                    year = data.intOrNull("year"),
                    thumbnailUrl = data.stringOrNull("thumbnailUrl"),
                    artworkPath = data.stringOrNull("artworkPath"),
                    extension = data.stringOrNull("ext"),
                    webpageUrl = data.stringOrNull("webpageUrl"),
                )
                repository.markDownloaded(id, progress, metadata, now)
                repository.finishAttempt(id, attempt, now, "downloaded")
                diagnostics.reportSuccess(IncidentComponent.DOWNLOAD)
                // A failure to queue the transcode does not undo the download; it only changes the
                // outcome label to "downloaded".
                val transcode = runCatching { TranscodeCoordinator(context).enqueueFromDownload(id, now) }
                DownloadRunOutcome(true, false, if (transcode.isSuccess) "downloaded-transcode-queued" else "downloaded", null)
            }
            "cancel", "cancelled" -> {
                val current = repository.get(id)
                // A job already marked cancelled is not transitioned again; the attempt is still
                // closed and its files cleaned up.
                if (current != null && current.state != DownloadJobState.CANCELLED) repository.transition(id, DownloadJobState.CANCELLED, now)
                repository.finishAttempt(id, attempt, now, "cancelled")
                controls.cleanupCancelled(id)
                DownloadRunOutcome(true, false, "cancelled", null)
            }
            "paused", "pause" -> {
                // The job is re-read because the user may have cancelled while the runtime was
                // pausing; a cancellation takes precedence over the pause.
                val current = repository.get(id)
                if (current?.state == DownloadJobState.CANCELLED) {
                    repository.finishAttempt(id, attempt, now, "cancelled")
                    controls.cleanupCancelled(id)
                    return DownloadRunOutcome(true, false, "cancelled", null)
                }
                // An existing user or policy pause is kept with its reason; any other state
                // becomes a policy pause with reason SYSTEM.
                if (current != null && current.state !in setOf(DownloadJobState.PAUSED_BY_USER, DownloadJobState.PAUSED_BY_POLICY)) {
                    repository.transition(id, DownloadJobState.PAUSED_BY_POLICY, now, pauseReason = DownloadPauseReason.SYSTEM)
                }
                repository.finishAttempt(id, attempt, now, "paused")
                // The second flag comes from the re-read state, so it is true only if the job now
                // sits in PAUSED_BY_POLICY.
                DownloadRunOutcome(true, repository.get(id)?.state == DownloadJobState.PAUSED_BY_POLICY, "paused", null)
            }
            else -> runtimeFailure(id, attempt, root.toString(), "Missing download completion status")
        }
    }

    /**
     * The classifier receives the error type and detail joined by a newline, the same text stored
     * as rawError.
     */
    private fun runtimeFailure(id: DownloadJobId, attempt: Int, detail: String, errorType: String): DownloadRunOutcome {
        val now = System.currentTimeMillis()
        val initialDiagnosis = FailureClassifier.classify("$errorType\n$detail")
        // Only these kinds trigger a health probe; for others, healthy is null and no probe values
        // are sent.
        val needsRuntimeHealth = initialDiagnosis.kind in setOf(
            FailureKind.YOUTUBE_CHANGED,
            FailureKind.COMPONENT_MISSING,
            FailureKind.UNKNOWN,
        )
        val runtimeHealth = if (needsRuntimeHealth) probeRuntimeHealth(id) else RuntimeHealthProbe(null, emptyMap())
        val incident = diagnostics.report(
            FailureObservation(
                component = IncidentComponent.DOWNLOAD,
                stage = "yt-dlp",
                rawError = "$errorType\n$detail",
                retriesAttempted = attempt,
                runtimeHealthy = runtimeHealth.healthy,
                runtimeProbe = runtimeHealth.values,
                observedAtMillis = now,
            ),
        )
        val diagnosis = incident.diagnosis
        val retry = DownloadRetryPlanner.decide(diagnosis, attemptCount = attempt, nowMillis = now)
        // The attempt is recorded as failed with the diagnosed kind before the job's state
        // changes.
        repository.finishAttempt(id, attempt, now, "failed", failureKind = diagnosis.kind, detail = detail)
        return when (retry.disposition) {
            RetryDisposition.RETRY -> {
                // The job is parked as a policy pause with reason RETRY_BACKOFF, and the planner's
                // retryAtMillis is stored so it can be resumed later.
                repository.transition(id, DownloadJobState.PAUSED_BY_POLICY, now, DownloadPauseReason.RETRY_BACKOFF, retry.retryAtMillis, diagnosis.kind, detail)
                DownloadRunOutcome(false, true, "retry", diagnosis.userMessagePtBr)
            }
            RetryDisposition.WAIT_FOR_POLICY -> {
                // WAIT_FOR_POLICY always maps to the STORAGE pause reason.
                repository.transition(id, DownloadJobState.PAUSED_BY_POLICY, now, DownloadPauseReason.STORAGE, lastFailureKind = diagnosis.kind, lastError = detail)
                DownloadRunOutcome(false, true, "waiting-policy", diagnosis.userMessagePtBr)
            }
            RetryDisposition.REPAIR_REQUIRED, RetryDisposition.STOP -> {
                repository.transition(id, DownloadJobState.FAILED, now, lastFailureKind = diagnosis.kind, lastError = detail)
                DownloadRunOutcome(false, false, "failed", diagnosis.userMessagePtBr)
            }
        }
    }

    /**
     * A second bridge call. Any exception, from the bridge or from JSON parsing, gives healthy
     * null and a single probeFailure entry.
     */
    private fun probeRuntimeHealth(id: DownloadJobId): RuntimeHealthProbe = runCatching {
        val request = JSONObject()
            .put("requestId", "diagnostic-health-${id.value}")
            .put("operation", "HEALTH")
            .toString()
        JSONObject(bridge.runJson(request)).run {
            if (!optBoolean("ok")) return@runCatching RuntimeHealthProbe(healthy = false, values = mapOf("healthError" to optString("diagnosticText")))
            val data = optJSONObject("data") ?: JSONObject()
            val quickJs = data.optJSONObject("quickJs") ?: JSONObject()
            // The quickJs entries are never blank because they come from toString, so only the
            // three version strings can be filtered out.
            val values = linkedMapOf(
                "pythonVersion" to data.optString("pythonVersion"),
                "ytDlpVersion" to data.optString("ytDlpVersion"),
                "ejsVersion" to data.optString("ejsVersion"),
                "quickJsStarted" to quickJs.optBoolean("started", false).toString(),
                "quickJsReturnCode" to quickJs.optInt("returnCode", -1).toString(),
            ).filterValues { it.isNotBlank() }
            // All four checks must pass; a missing returnCode reads as -1, so the runtime counts
            // as unhealthy.
            RuntimeHealthProbe(
                healthy = data.optString("ytDlpVersion").isNotBlank() &&
                    data.optString("ejsVersion").isNotBlank() &&
                    quickJs.optBoolean("started", false) &&
                    quickJs.optInt("returnCode", -1) == 0,
                values = values,
            )
        }
    }.getOrElse { error ->
        RuntimeHealthProbe(healthy = null, values = mapOf("probeFailure" to (error.message ?: error::class.java.simpleName)))
    }

    /**
     * A null healthy means the health is unknown, either because no probe was run or because the
     * probe itself threw.
     */
    private data class RuntimeHealthProbe(
        val healthy: Boolean?,
        val values: Map<String, String>,
    )

    /**
     * Called only after the gate was found not to be ALLOW, so the error branch is never reached
     * from run.
     */
    private fun pauseReason(gate: DownloadGate): DownloadPauseReason = when (gate) {
        DownloadGate.WAITING_NETWORK -> DownloadPauseReason.NETWORK
        DownloadGate.WAITING_WIFI -> DownloadPauseReason.WIFI
        DownloadGate.WAITING_BATTERY -> DownloadPauseReason.BATTERY
        DownloadGate.WAITING_STORAGE -> DownloadPauseReason.STORAGE
        DownloadGate.ALLOW -> error("ALLOW has no pause reason")
    }

    /**
     * Blank strings are treated the same as an absent or JSON-null field.
     */
    private fun JSONObject.stringOrNull(name: String): String? = if (has(name) && !isNull(name)) optString(name).takeIf(String::isNotBlank) else null
    private fun JSONObject.longOrNull(name: String): Long? = if (has(name) && !isNull(name)) optLong(name) else null
    /**
     * A value of 0, or a non-numeric value read as 0, becomes null, so a year of 0 is stored as
     * unknown.
     */
    private fun JSONObject.intOrNull(name: String): Int? = if (has(name) && !isNull(name)) optInt(name).takeIf { it != 0 } else null
    /**
     * Blank entries are skipped, and the rest are joined one per line.
     */
    private fun JSONArray.joinStrings(): String = buildList { for (index in 0 until length()) optString(index).takeIf(String::isNotBlank)?.let(::add) }.joinToString("\n")
}
