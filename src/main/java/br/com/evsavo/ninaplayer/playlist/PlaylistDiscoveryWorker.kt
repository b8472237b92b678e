/*
 * Drains playlist candidates in bounded batches. doWork claims up to eight candidates, each under
 * a lease held by one random owner string. For each one, resolve searches for it and then either
 * queues a download, sends it to review or schedules a retry. finish then decides whether
 * WorkManager should run the worker again. With a playlist id in the input data, only that
 * playlist's candidates are claimed and counted; without one, candidates from any playlist are.
 * Every mark on a claimed candidate passes back the owner that claimed it.
 */
package br.com.evsavo.ninaplayer.playlist

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.evsavo.ninaplayer.core.download.ResolverOperation
import br.com.evsavo.ninaplayer.core.download.ResolverRequest
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidate
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.playlist.RemoteCandidateMatcher
import br.com.evsavo.ninaplayer.download.DownloadCoordinator
import br.com.evsavo.ninaplayer.download.DownloadEngineClient
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import java.util.UUID

/**
 * Claims remote playlist candidates, searches YouTube for each through the download engine,
 * queues the download of the best match and marks the candidate. The finished download lands in
 * the playlist through SqlitePlaylistCandidateRepository.markReadyByDownload.
 */
class PlaylistDiscoveryWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val candidates = SqlitePlaylistCandidateRepository(applicationContext)
        val playlistId = inputData.getString(KEY_PLAYLIST_ID)?.let(::PlaylistId)
        // Each run claims under its own random owner, and every later mark in this run passes that
        // same owner back to the repository.
        val owner = "playlist-discovery-${UUID.randomUUID()}"
        // repeat is inline, so the return in the elvis below ends doWork itself as soon as nothing
        // can be claimed, not just the current pass.
        repeat(MAX_CANDIDATES_PER_RUN) {
            // Time is read again on each pass because a resolve can take long, and each claim's
            // lease starts from the moment of that claim.
            val now = System.currentTimeMillis()
            val claimed = if (playlistId != null) {
                candidates.claimNextForPlaylist(playlistId, owner, now, LEASE_MS)
            } else {
                candidates.claimNext(owner, now, LEASE_MS)
            } ?: return finish(candidates, playlistId)
            resolve(candidates, claimed, owner)
            // Signals after every candidate, so screens watching the library see its new state
            // before the whole batch ends.
            LibraryChangeSignal.notify(applicationContext)
        }
        return finish(candidates, playlistId)
    }

    private suspend fun resolve(candidates: SqlitePlaylistCandidateRepository, candidate: PlaylistCandidate, owner: String) {
        val response = runCatching {
            DownloadEngineClient(applicationContext).resolve(
                ResolverRequest(
                    requestId = UUID.randomUUID().toString(),
                    operation = ResolverOperation.SEARCH_YOUTUBE,
                    query = "${candidate.artist} ${candidate.title}",
                    maxResults = SEARCH_RESULTS,
                ),
            )
        }.getOrNull()
        // A thrown error (response null) and a not-ok answer both count as a failed attempt; the
        // engine's diagnostic text is kept when it sent one.
        if (response == null || !response.ok) {
            retryOrReview(candidates, candidate, owner, response?.diagnosticText ?: "A busca no YouTube falhou.")
            return
        }
        val choice = RemoteCandidateMatcher.choose(candidate.artist, candidate.title, response.candidates)
        // No trustworthy match sends the candidate straight to review, without using up a retry.
        if (choice == null) {
            candidates.markNeedsReview(
                candidate.id,
                owner,
                "Nenhum resultado confiável para ${candidate.artist} - ${candidate.title}.",
                System.currentTimeMillis(),
            )
            return
        }
        // A failure to enqueue counts as a failed attempt, like a failed search, and the candidate
        // is marked queued only once the coordinator returns a job id.
        runCatching {
            DownloadCoordinator(applicationContext).enqueue(
                choice.candidate.webpageUrl,
                "${candidate.artist} - ${candidate.title}",
            )
        }.onSuccess { job ->
            candidates.markDownloadQueued(
                candidate.id,
                owner,
                choice.candidate.webpageUrl,
                choice.candidate.extractorId.orEmpty(),
                job.id.value,
                System.currentTimeMillis(),
            )
        }.onFailure { error ->
            retryOrReview(candidates, candidate, owner, "Não consegui colocar o download na fila: ${error.message}")
        }
    }

    /** Backs off 1, 2, 4... minutes; after MAX_ATTEMPTS failures the candidate waits for review. */
    private fun retryOrReview(candidates: SqlitePlaylistCandidateRepository, candidate: PlaylistCandidate, owner: String, error: String) {
        val now = System.currentTimeMillis()
        // With MAX_ATTEMPTS 3: attemptCount 0 retries at now + 60 000 ms, attemptCount 1 retries
        // at now + 120 000 ms, and attemptCount 2 reaches 3 and goes to review.
        if (candidate.attemptCount + 1 >= MAX_ATTEMPTS) {
            candidates.markNeedsReview(candidate.id, owner, error, now)
        } else {
            candidates.retry(candidate.id, owner, now + (RETRY_BASE_MS shl candidate.attemptCount), error, now)
        }
    }

    /** Asks WorkManager for a later run while candidates still wait, as retries or beyond this run's cap. */
    private fun finish(candidates: SqlitePlaylistCandidateRepository, playlistId: PlaylistId?): Result {
        // With a playlist id only that playlist's waiting candidates count; the elvis falls back
        // to the global count only when the id is null.
        val pending = playlistId?.let(candidates::pendingResolutionCount) ?: candidates.pendingResolutionCount()
        // Result.retry makes WorkManager run the worker again under the request's exponential
        // backoff, which the scheduler sets to start at one minute.
        return if (pending > 0) Result.retry() else Result.success()
    }

    companion object {
        /**
         * Key under which PlaylistDiscoveryScheduler writes the playlist id into the input data;
         * doWork reads it back with the same key.
         */
        const val KEY_PLAYLIST_ID = "ninaplayer_playlist_id"
        private const val MAX_CANDIDATES_PER_RUN = 8
        private const val MAX_ATTEMPTS = 3
        private const val SEARCH_RESULTS = 8
        /**
         * Lease of 300 000 ms, five minutes, per claim.
         */
        private const val LEASE_MS = 5 * 60_000L
        private const val RETRY_BASE_MS = 60_000L
    }
}
