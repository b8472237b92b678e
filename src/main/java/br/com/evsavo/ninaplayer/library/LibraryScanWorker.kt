/*
 * Runs the music library scan in the background through WorkManager. kick queues one immediate run
 * and a 12-hour periodic run. Each doWork run checks audio permission and chooses a full or an
 * incremental MediaStore scan from two timestamps kept in shared preferences. It then rescans the
 * SAF tree if that is the chosen storage destination. The timestamps are written only after both
 * scans finish without throwing, so a failed run leaves the next run to cover the same window
 * again.
 */
package br.com.evsavo.ninaplayer.library

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import br.com.evsavo.ninaplayer.core.library.MusicRepository
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences
import java.util.concurrent.TimeUnit

/**
 * Periodic library ingestion. Strategy:
 *  - Incremental MediaStore scan every ~12h when audio permission is
 *    already granted (no user prompt from background work).
 *  - A full MediaStore scan at least once a week.
 *  - The SAF tree chosen as storage destination, if any, is rescanned on every run.
 */
class LibraryScanWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // Returning success rather than retry avoids WorkManager backoff; the periodic request
        // checks permission again on its next run.
        if (!hasAudioPermission(applicationContext)) return Result.success() // nothing to do yet; user has not granted audio access
        val prefs: SharedPreferences =
            applicationContext.getSharedPreferences("library-auto-scan", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastSuccessMs = prefs.getLong("last_success_ms", 0L)
        val lastFullMs = prefs.getLong("last_full_ms", 0L)
        val weekMs = 7L * 24 * 60 * 60 * 1000
        // A zero value means no full scan has been recorded yet. Otherwise a full scan happens
        // once seven days have passed, for example when the last full scan was at day 0 and now is
        // day 7 plus 1 ms.
        val fullScan = lastFullMs == 0L || now - lastFullMs >= weekMs

        val repository: MusicRepository = SqliteMusicRepository(applicationContext)
        val scanner = DeviceMusicScanner(applicationContext, repository)

        return try {
            // A null value asks for an unbounded scan. The incremental window starts five minutes
            // before the last success and is converted to epoch seconds. For example, a
            // lastSuccessMs of 1_000_000 gives (1_000_000 - 300_000) / 1000 = 700, and
            // coerceAtLeast stops a very small timestamp from going negative.
            val since = if (fullScan || lastSuccessMs == 0L) null else ((lastSuccessMs - 5 * 60_000L) / 1000).coerceAtLeast(0)
            scanner.scanMediaStore(sinceEpochSeconds = since)

            when (val destination = MusicStoragePreferences(applicationContext).destination()) {
                is MusicStoragePreferences.Destination.SafTree -> scanner.scanSafTree(destination.uri)
                else -> Unit
            }

            // last_full_ms is advanced only when this run was a full scan, so incremental runs
            // never postpone the weekly full scan.
            prefs.edit().putLong("last_success_ms", now).apply()
            if (fullScan) prefs.edit().putLong("last_full_ms", now).apply()
            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }

    companion object {
        /**
         * KEEP drops this one-time request if a scan with the same unique name is already pending
         * or running. UPDATE changes an existing periodic job's spec instead of cancelling it.
         */
        fun kick(context: Context) {
            val work = WorkManager.getInstance(context)
            val immediate = OneTimeWorkRequestBuilder<LibraryScanWorker>().build()
            work.enqueueUniqueWork(
                "ninaplayer-library-scan-now",
                ExistingWorkPolicy.KEEP,
                immediate,
            )
            val periodic = PeriodicWorkRequestBuilder<LibraryScanWorker>(12, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build(),
                )
                .build()
            work.enqueueUniquePeriodicWork(
                "ninaplayer-library-scan-periodic",
                ExistingPeriodicWorkPolicy.UPDATE,
                periodic,
            )
        }

        /**
         * Android 13 (API 33) and later use READ_MEDIA_AUDIO; older versions use
         * READ_EXTERNAL_STORAGE.
         */
        fun hasAudioPermission(context: Context): Boolean {
            val permission =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_MEDIA_AUDIO
                } else {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                }
            return ContextCompat.checkSelfPermission(context, permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }
}
