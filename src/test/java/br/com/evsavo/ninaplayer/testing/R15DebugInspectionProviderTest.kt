/*
 * Checks the debug content provider registered under AUTHORITY. Querying its status URI returns
 * one row whose track_count counts the library. Calling clear_player_surface on the same URI
 * returns a bundle with cleared set to true and leaves the stored playback session without a
 * queue. Before that, the test adds one track and prepares a queue from it without starting
 * playback.
 */
package br.com.evsavo.ninaplayer.testing

import android.net.Uri
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.host.AgentHost
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.startPlayerService
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.player.SqlitePlaybackRepository
import br.com.evsavo.ninaplayer.playlist.addTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class R15DebugInspectionProviderTest {
    @Test
    fun statusRowCountsTheLibraryAndClearPlayerSurfaceEmptiesTheQueue() {
        val app = RuntimeEnvironment.getApplication()
        LibraryHost.freshProcess(app)
        val service = startPlayerService(app)
        val track = addTrack(app, "Marisa Monte", "Ainda Bem")
        // The queue is prepared with autoPlay off, so the clear below has a queue to remove.
        PlayerQueueCoordinator(app).prepareTracks("Ainda Bem", listOf(track.id), PlaybackQueueSourceKind.DEVICE_LIBRARY, autoPlay = false)
        val status = Uri.parse("content://$AUTHORITY/status")
        requireNotNull(app.contentResolver.query(status, null, null, null, null)).use { row ->
            assertTrue(row.moveToFirst())
            // freshProcess leaves the library holding only the track added above, hence 1.
            assertEquals(1L, row.getLong(row.getColumnIndexOrThrow("track_count")))
        }
        val cleared = AgentHost.await { app.contentResolver.call(status, "clear_player_surface", null, null) }
        assertTrue(requireNotNull(cleared).getBoolean("cleared"))
        assertNull(SqlitePlaybackRepository(app).loadSession().queue)
        service.destroy()
    }

    private companion object {
        /**
         * The content resolver routes URIs with this authority to the provider under test.
         */
        const val AUTHORITY = "br.com.evsavo.ninaplayer.r15debug"
    }
}
