/*
 * Runs one transcode job from start to end: it checks the job and its download, claims a lease,
 * consults the power policy, encodes the source with FFmpeg into a staging file, publishes it,
 * records the result as a library track, then marks the job and download READY and deletes the
 * leftovers. The lease is renewed every 30 seconds by a single-thread scheduled executor and
 * released in the finally block on every path that reached the claim. Errors and thrown exceptions
 * go through fail, which moves the job to FAILED unless it is already READY or CANCELLED and
 * reports an incident.
 */
package br.com.evsavo.ninaplayer.transcode

import android.content.Context
import br.com.evsavo.ninaplayer.catalog.CatalogScheduler
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.transcode.TranscodeExecutionPlan
import br.com.evsavo.ninaplayer.core.transcode.TranscodeGate
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJob
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobId
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState
import br.com.evsavo.ninaplayer.core.transcode.TranscodePolicyEvaluator
import br.com.evsavo.ninaplayer.core.transcode.TranscodePowerPolicy
import br.com.evsavo.ninaplayer.diagnostics.DiagnosticReporter
import br.com.evsavo.ninaplayer.download.DownloadControlStore
import br.com.evsavo.ninaplayer.download.SqliteDownloadRepository
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Each collaborator defaults to an instance built from the same context, so callers normally pass
 * only the context.
 */
class TranscodeJobRunner(
    private val context: Context,
    private val repository: SqliteTranscodeRepository = SqliteTranscodeRepository(context),
    private val downloads: SqliteDownloadRepository = SqliteDownloadRepository(context),
    private val music: SqliteMusicRepository = SqliteMusicRepository(context),
    private val ffmpeg: FfmpegExecutable = FfmpegExecutable(context),
    private val publisher: MusicPublisher = MusicPublisher(context),
    private val diagnostics: DiagnosticReporter = DiagnosticReporter(context)
) {
    fun run(id: TranscodeJobId): TranscodeRunOutcome {
        val now = System.currentTimeMillis()
        // A job that no longer exists ends the run before any lease is claimed.
        var job = repository.get(id) ?: return TranscodeRunOutcome(false, false, "missing-job")
        if (job.state == TranscodeJobState.READY) return TranscodeRunOutcome(true, false, "ready")
        if (job.state == TranscodeJobState.CANCELLED) return TranscodeRunOutcome(true, false, "cancelled")
        val download = downloads.get(job.downloadJobId)
        // A cancelled download cancels the transcode and deletes its staged output before a lease
        // is taken.
        if (download?.state == DownloadJobState.CANCELLED) {
            repository.transition(id, TranscodeJobState.CANCELLED, now)
            cleanupPrivate(job)
            return TranscodeRunOutcome(true, false, "cancelled")
        }
        // The pid plus a random UUID makes each run a distinct lease owner, even when two runs
        // share one process.
        val owner = "${android.os.Process.myPid()}-${UUID.randomUUID()}"
        // A false claim means the lease is held elsewhere, so the run stops with the reason
        // "leased" and the second flag set.
        if (!repository.claimLease(id, owner, now)) return TranscodeRunOutcome(true, true, "leased")
        // The executor is created before the try so the finally block can always shut it down, but
        // renewal is scheduled only after the policy gate passes.
        val lease = Executors.newSingleThreadScheduledExecutor()
        try {
            // The job is re-read after the lease is taken, because its state may have changed
            // since the first read, and READY or CANCELLED is checked again.
            job = repository.get(id) ?: return TranscodeRunOutcome(false, false, "missing-job")
            if (job.state == TranscodeJobState.READY) return TranscodeRunOutcome(true, false, "ready")
            if (job.state == TranscodeJobState.CANCELLED) return TranscodeRunOutcome(true, false, "cancelled")
            val staging = File(context.filesDir, "transcode")
            staging.mkdirs()
            // A fresh conditions snapshot is taken here. Any gate other than ALLOW puts a
            // non-queued job back to QUEUED and returns the gate name in lowercase as the reason.
            val gate = TranscodePolicyEvaluator.evaluate(TranscodePowerPolicy(), TranscodeConditions(context).snapshot(staging))
            if (gate != TranscodeGate.ALLOW) {
                if (job.state != TranscodeJobState.QUEUED) repository.transition(id, TranscodeJobState.QUEUED, System.currentTimeMillis())
                return TranscodeRunOutcome(false, true, gate.name.lowercase())
            }
            // The first renewal runs 30 seconds after scheduling and then every 30 seconds until
            // shutdownNow.
            lease.scheduleAtFixedRate({ repository.renewLease(id, owner, System.currentTimeMillis()) }, 30, 30, TimeUnit.SECONDS)
            // A recorded staging path is reused so a resumed job finds its earlier output;
            // otherwise it is filesDir/transcode/<job id>/output.mp3.
            var staged = job.stagingOutputPath?.let(::File) ?: File(staging, "${job.id.value}/output.mp3")
            // A FAILED job is first reset to QUEUED, so the next check moves it to TRANSCODING and
            // stores the staging path.
            if (job.state == TranscodeJobState.FAILED) job = repository.transition(id, TranscodeJobState.QUEUED, System.currentTimeMillis())
            if (job.state == TranscodeJobState.QUEUED) {
                job = repository.transition(id, TranscodeJobState.TRANSCODING, System.currentTimeMillis(), stagingOutputPath = staged.absolutePath)
            }
            applyProcessDeathWindow()
            // A non-empty staged file skips encoding, so a run that stopped after encoding resumes
            // at publishing. A zero-byte file is encoded again.
            val needsEncode = !staged.isFile || staged.length() <= 0L
            if (needsEncode) {
                val health = ffmpeg.health()
                if (!health.ready) return fail(job, "FFmpeg unavailable: ${health.detail}", shouldReschedule = false)
                // The callback asks FFmpeg to stop once the power policy no longer allows transcoding.
                val result = ffmpeg.transcode(TranscodeExecutionPlan(job.sourcePath, staged.absolutePath, job.metadata, job.profile)) {
                    TranscodePolicyEvaluator.evaluate(TranscodePowerPolicy(), TranscodeConditions(context).snapshot(staging)) != TranscodeGate.ALLOW
                }
                // On a stop, cancellation of the job or its download wins and deletes the staged
                // output. Otherwise a TRANSCODING job returns to QUEUED, with "policy-paused" for
                // POLICY and "interrupted" for any other reason.
                if (result.stopReason != null) {
                    val current = repository.get(id)
                    val cancelled = current?.state == TranscodeJobState.CANCELLED || downloads.get(job.downloadJobId)?.state == DownloadJobState.CANCELLED
                    if (cancelled) { cleanupPrivate(current ?: job); return TranscodeRunOutcome(true, false, "cancelled") }
                    if (current?.state == TranscodeJobState.TRANSCODING) repository.transition(current.id, TranscodeJobState.QUEUED, System.currentTimeMillis())
                    return TranscodeRunOutcome(false, true, if (result.stopReason == FfmpegStopReason.POLICY) "policy-paused" else "interrupted")
                }
                // A failed FFmpeg exit is not rescheduled; its exit code and log become the job's
                // lastError.
                if (!result.ok) return fail(job, "FFmpeg exit ${result.exitCode}: ${result.log}", shouldReschedule = false)
            }
            // PUBLISHING is written before publish runs, and the next transition stores the URI
            // and byte count while the state stays PUBLISHING.
            job = repository.transition(id, TranscodeJobState.PUBLISHING, System.currentTimeMillis(), stagingOutputPath = staged.absolutePath)
            val published = publisher.publish(job, staged)
            job = repository.transition(id, TranscodeJobState.PUBLISHING, System.currentTimeMillis(), publishedUri = published.uri.toString(), publishedBytes = published.sizeBytes)
            // The identity uses the duration of the published file, not the source.
            val identity = CanonicalTrackIdentity.fromMetadata(job.metadata.artist, job.metadata.title, published.durationSeconds)
            val track = Track(LibraryIds.track(identity.stableKey), identity, job.metadata.artist, job.metadata.title, job.metadata.album, published.durationSeconds, year = job.metadata.year)
            // The asset id comes from the published URI, so publishing the same URI again maps to
            // the same asset id.
            val promoted = music.upsertScannedTrack(ScannedTrackCandidate(track, TrackAsset(
                LibraryIds.asset(published.uri.toString()), track.id, published.uri.toString(), published.displayName,
                published.relativePath, "audio/mpeg", published.sizeBytes, sha256 = published.sha256,
                codec = "mp3", bitrateKbps = job.profile.bitrateKbps, source = AssetSourceKind.NINAPLAYER_DOWNLOAD
            )))
            // Playlist candidates linked to this download are pointed at the track id returned by
            // the upsert.
            SqlitePlaylistCandidateRepository(context).markReadyByDownload(job.downloadJobId.value, promoted.track.id, System.currentTimeMillis())
            LibraryChangeSignal.notify(context)
            CatalogScheduler.kick(context)
            // READY is written only after the library and playlist updates have succeeded.
            repository.transition(id, TranscodeJobState.READY, System.currentTimeMillis(), publishedUri = published.uri.toString(), publishedBytes = published.sizeBytes)
            // The download moves to READY only if it is still TRANSCODING; any other download
            // state is left unchanged.
            if (downloads.get(job.downloadJobId)?.state == DownloadJobState.TRANSCODING) {
                downloads.transition(job.downloadJobId, DownloadJobState.READY, System.currentTimeMillis())
            }
            cleanupSourceAfterCommit(job, staged)
            diagnostics.reportSuccess(IncidentComponent.TRANSCODE)
            return TranscodeRunOutcome(true, false, "ready", published.uri.toString())
        } catch (throwable: Throwable) {
            job = repository.get(id) ?: job
            return fail(job, "${throwable.javaClass.simpleName}: ${throwable.message}", shouldReschedule = true)
        } finally {
            // Renewals are stopped before the lease is released.
            lease.shutdownNow()
            repository.releaseLease(id, owner)
        }
    }

    private fun fail(job: TranscodeJob, detail: String, shouldReschedule: Boolean): TranscodeRunOutcome {
        val now = System.currentTimeMillis()
        val current = repository.get(job.id)
        // READY and CANCELLED jobs keep their state, and a missing job is only reported.
        if (current != null && current.state !in setOf(TranscodeJobState.READY, TranscodeJobState.CANCELLED)) {
            repository.transition(current.id, TranscodeJobState.FAILED, now, lastError = detail)
        }
        val incident = diagnostics.report(FailureObservation(
            IncidentComponent.TRANSCODE, current?.state?.name?.lowercase() ?: "transcode", detail, observedAtMillis = now
        ))
        // The diagnosis message for the user is returned as the outcome's fourth argument.
        return TranscodeRunOutcome(false, shouldReschedule, "failed", incident.diagnosis.userMessagePtBr)
    }

    /**
     * Each step is wrapped in runCatching so that one failed delete does not skip the rest. The
     * job's staging directory is removed only when it is empty.
     */
    private fun cleanupSourceAfterCommit(job: TranscodeJob, staging: File) {
        runCatching { staging.delete() }
        runCatching { File(job.sourcePath).delete() }
        runCatching { DownloadControlStore(context).cleanupFinished(job.downloadJobId) }
        runCatching { staging.parentFile?.takeIf { it.isDirectory && it.list().isNullOrEmpty() }?.delete() }
    }

    /**
     * Only the staged output is deleted here; the source file is kept.
     */
    private fun cleanupPrivate(job: TranscodeJob) { job.stagingOutputPath?.let { runCatching { File(it).delete() } } }
    private fun applyProcessDeathWindow() {}
}
