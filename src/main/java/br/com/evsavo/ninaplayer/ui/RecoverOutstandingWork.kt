/*
 * Asks the download, transcode and playlist-intelligence coordinators to recover outstanding work,
 * then kicks the catalog scheduler. All of these calls run on the IO dispatcher.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.Context

import br.com.evsavo.ninaplayer.catalog.CatalogScheduler
import br.com.evsavo.ninaplayer.download.DownloadCoordinator
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator
import br.com.evsavo.ninaplayer.transcode.TranscodeCoordinator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverOutstandingWork(
    visualFixture: Boolean,
    downloads: DownloadCoordinator,
    transcodes: TranscodeCoordinator,
    playlistIntelligence: PlaylistIntelligenceCoordinator,
    context: Context,
) {
    withContext(Dispatchers.IO) {
        // Each step is wrapped on its own, so a failure in one still lets the later steps run, and
        // its error is dropped.
        runCatching { downloads.recoverOutstanding() }
        runCatching { transcodes.recoverOutstanding() }
        runCatching { playlistIntelligence.recoverOutstanding() }
        // The visual fixture skips kicking the catalog worker.
        if (!visualFixture) {
            runCatching { CatalogScheduler.kick(context) }
        }
    }
}
