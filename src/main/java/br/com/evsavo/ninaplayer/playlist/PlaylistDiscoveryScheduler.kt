package br.com.evsavo.ninaplayer.playlist

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import java.util.concurrent.TimeUnit

/** Schedules PlaylistDiscoveryWorker, which turns remote playlist candidates into downloads. */
object PlaylistDiscoveryScheduler {
    private const val UNIQUE_WORK = "ninaplayer-playlist-discovery"

    fun kick(context: Context) {
        // KEEP leaves a pending or running discovery in place, so repeated kicks do not stack.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, request(null))
    }

    /** Resolves one playlist's candidates in a run of its own, replacing any that waits for it. */
    fun kickNow(context: Context, playlistId: PlaylistId) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "$UNIQUE_WORK-${playlistId.value}",
            ExistingWorkPolicy.REPLACE,
            request(playlistId),
        )
    }

    private fun request(playlistId: PlaylistId?): OneTimeWorkRequest =
        OneTimeWorkRequest.Builder(PlaylistDiscoveryWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .apply {
                if (playlistId != null) setInputData(workDataOf(PlaylistDiscoveryWorker.KEY_PLAYLIST_ID to playlistId.value))
            }
            .build()
}
