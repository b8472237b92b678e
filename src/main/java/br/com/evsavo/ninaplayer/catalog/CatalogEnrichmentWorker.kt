/*
 * Runs as a WorkManager coroutine job that processes a bounded batch of catalog enrichment work
 * and tells WorkManager whether to run again. It first reclaims expired leases, seeds and enqueues
 * missing tracks from the library snapshot, then runs at most MAX_TRACKS_PER_RUN items under one
 * owner string per run. Each enriched track saves its suggested prompts and refreshes all dynamic
 * playlists. The result is retry while runnable or retry-pending work remains, and success
 * otherwise.
 */
package br.com.evsavo.ninaplayer.catalog

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.evsavo.ninaplayer.agent.AgentEngineClient
import br.com.evsavo.ninaplayer.agent.CatalogEnrichmentCoordinator
import br.com.evsavo.ninaplayer.agent.CatalogRunResult
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.playlist.DynamicPlaylistManager
import java.util.UUID

class CatalogEnrichmentWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val library = SqliteMusicRepository(applicationContext)
        val repository = SqliteCatalogRepository(applicationContext)
        repository.recoverExpiredLeases(System.currentTimeMillis())
        val coordinator = CatalogEnrichmentCoordinator(
            catalog = repository,
            agent = AgentEngineClient(applicationContext),
            settings = LlmSettingsStore(applicationContext),
            vault = LlmApiKeyVault(applicationContext)
        )
        coordinator.seedAndEnqueueMissing(library.snapshot())
        // A random suffix keeps this run's owner distinct from any other worker run.
        val owner = "catalog-worker-${UUID.randomUUID()}"
        repeat(MAX_TRACKS_PER_RUN) {
            // The snapshot is re-read on each pass so later items see the current library.
            when (val result = coordinator.runOne(library.snapshot(), owner)) {
                // Even with nothing runnable now, pending retries still ask WorkManager to run
                // again.
                CatalogRunResult.NoWork ->
                    return if (repository.retryCount() > 0) Result.retry() else Result.success()
                is CatalogRunResult.WaitingForProvider -> return Result.success()
                is CatalogRunResult.Enriched -> {
                    rememberPrompts(applicationContext, result.suggestedPrompts)
                    DynamicPlaylistManager(applicationContext).refreshAll()
                }
                is CatalogRunResult.RetryScheduled -> return Result.retry()
            }
        }
        // Reached only after all four passes enriched a track; leftover work asks for another run.
        return if (repository.runnableCount(System.currentTimeMillis()) > 0 ||
            repository.retryCount() > 0
        ) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    companion object {
        const val MAX_TRACKS_PER_RUN = 4
    }
}

/**
 * Stores deduplicated mood prompt suggestions in shared preferences. Each new value is trimmed and
 * cut to 90 characters; anything shorter than 8 is dropped. New values go after the stored ones,
 * so takeLast(24) keeps them first. For example, 20 stored plus 10 new distinct valid prompts make
 * 30, and the last 24 (all 10 new and 14 stored) remain.
 */
internal fun rememberPrompts(context: Context, values: List<String>) {
    if (values.isEmpty()) return
    val prefs = context.getSharedPreferences("ninaplayer-mood", Context.MODE_PRIVATE)
    val current = prefs.getStringSet("suggestions", emptySet()).orEmpty()
    val merged = (current + values.map { it.trim().take(90) })
        .filter { it.length in 8..90 }
        .takeLast(24)
        .toSet()
    // apply writes asynchronously, so a read right after this sees the in-memory value before it
    // reaches disk.
    prefs.edit().putStringSet("suggestions", merged).apply()
}
