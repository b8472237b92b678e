/*
 * Starts background catalog enrichment as one unique WorkManager job, requiring a connected
 * network and battery not low, with exponential retry backoff starting at fifteen minutes.
 */
package br.com.evsavo.ninaplayer.catalog

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository

import java.util.concurrent.TimeUnit

object CatalogScheduler {
    private const val UNIQUE_WORK = "ninaplayer-catalog-enrichment"

    /**
     * Releases the entries waiting for a provider before kicking, so the worker can see them.
     */
    fun resumeAfterProviderChange(context: Context) {
        val app = context.applicationContext
        SqliteCatalogRepository(app).resumeWaitingForProvider(System.currentTimeMillis())
        kick(context)
    }

    fun kick(context: Context) {
        val app = context.applicationContext
        val request = OneTimeWorkRequest.Builder(CatalogEnrichmentWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()
        // KEEP ignores a kick while the named job is still queued or running instead of replacing
        // it.
        WorkManager.getInstance(app).enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, request)
    }
}
