/*
 * Drives the real player service and the Compose player connection together in Robolectric. Each
 * test adds tracks with addTrack, starts the service, composes rememberPlayerConnection in a bare
 * ComponentActivity and sends commands through it. Because commands finish asynchronously across
 * the main looper and the player's own thread, every result is polled with waitFor and not read
 * straight away. Every service and activity a test starts is recorded in started and torn down in
 * reverse order afterwards. The tests cover queue controls, saving and restoring a session across
 * a service restart, completing listen-later reminders on play, and radio picks appended to the
 * queue.
 */
package br.com.evsavo.ninaplayer.player

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.Player
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.startPlayerService
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.ListenLaterContract
import br.com.evsavo.ninaplayer.library.SqliteListenLaterRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.playlist.addTrack
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built again after each reset, in freshProcess.
     */
    private lateinit var coordinator: PlayerQueueCoordinator
    /**
     * Teardown actions for whatever a test started; they run in reverse order in stopStarted.
     */
    private val started = mutableListOf<() -> Unit>()
    /**
     * The last PlayerConnection value produced by composition; connect clears it, so a stale
     * connection cannot satisfy its wait.
     */
    private var latest: PlayerConnection? = null

    @Before
    fun freshProcess() {
        LibraryHost.freshProcess(app)
        coordinator = PlayerQueueCoordinator(app)
    }

    /** The system stops what a test started, so the next test's session can take the same id. */
    @After
    fun stopStarted() = started.asReversed().forEach { it() }

    /**
     * Starts the service and returns a stop action; the stopped flag makes stopping run once, so
     * the teardown pass skips a service the test already stopped.
     */
    private fun startPlayerService(): () -> Unit {
        // This calls the host's startPlayerService(app), not this method.
        val service = startPlayerService(app)
        var stopped = false
        val stop = { if (!stopped) service.destroy().also { stopped = true } }
        started += { stop() }
        return { stop() }
    }

    @Test
    fun playsQueuesFromAPlaylistOrTracksWithEveryControl() {
        val (a, b, c) = listOf("Alfa", "Beta", "Gama").map { addTrack(app, "Banda", it) }
        val mix = SqliteMusicRepository(app).applyPlaylistMutation(
            PlaylistMutation.Create(LibraryIds.playlist(), "Mix", null, listOf(a.id, b.id, c.id)),
        )
        // The stop handle is not kept; teardown stops the service.
        startPlayerService()
        // The player is a getter and not a value, so each call reads the newest connection
        // composition has produced.
        val (_, player) = connect()

        // Commands run paused: Robolectric's audio output takes samples as fast as they come, so a
        // playing queue races through its tracks.
        player().playQueue(coordinator.preparePlaylist(mix.id, autoPlay = false).queue, autoPlay = false)
        // Every command is followed by a wait on state, because the connection reports its result
        // asynchronously.
        waitFor { player().state.queueSize == 3 }
        assertEquals(listOf("Alfa", "Beta", "Gama"), player().state.queueItems.map { it.title })
        assertEquals(mix.id.value, player().state.playlistId)
        player().next()
        waitFor { player().state.currentIndex == 1 }
        player().previous()
        waitFor { player().state.currentIndex == 0 }
        player().seekTo(4_000)
        waitFor { player().state.positionMs == 4_000L }
        player().cycleRepeatMode()
        player().toggleShuffle()
        // One repeat-mode cycle and one shuffle toggle are expected to give repeat-one with
        // shuffle on.
        waitFor { player().state.repeatMode == Player.REPEAT_MODE_ONE && player().state.shuffleEnabled }
        player().removeTrack(c.id.value)
        waitFor { player().state.queueItems.map { it.title } == listOf("Alfa", "Beta") }
        // The first playPause starts playback and the second pauses it again, so no later step
        // runs while playing.
        player().playPause()
        waitFor { player().state.isPlaying }
        player().playPause()
        waitFor { !player().state.playWhenReady }

        val tracks = coordinator.prepareTracks("Seleção", listOf(c.id, a.id), PlaybackQueueSourceKind.DEVICE_LIBRARY, autoPlay = false)
        player().playQueue(tracks.queue, autoPlay = false)
        waitFor { player().state.queueItems.map { it.title } == listOf("Gama", "Alfa") }
        // The track queue replaces the playlist queue and clears its playlist id.
        assertNull(player().state.playlistId)
    }

    @Test
    fun savesTheQueueAndPositionAndRestoresThemPausedOnTheNextStart() {
        val ids = listOf("Um", "Dois", "Três").map { addTrack(app, "Coro", it).id }
        // The stop handle is kept, so the service can be stopped partway through the test.
        val stopService = startPlayerService()
        val (activity, player) = connect()
        player().playQueue(coordinator.prepareTracks("Coro", ids, PlaybackQueueSourceKind.DEVICE_LIBRARY, autoPlay = false).queue, autoPlay = false)
        waitFor { player().state.queueSize == 3 }
        player().next()
        player().seekTo(5_000)
        // A window and not an exact value, so small movement of the position after the seek is
        // tolerated.
        waitFor { player().state.currentIndex == 1 && player().state.positionMs in 5_000..5_400 }
        activity.destroy()
        // The activity goes first and the service after it; the session is then read straight from
        // the repository, not through a connection.
        stopService()
        waitFor { SqlitePlaybackRepository(app).loadSession().state?.positionMs == 5_000L }

        // A new service over the same database; its restored queue keeps index 1 and 5_000 ms and
        // comes back paused.
        startPlayerService()
        val (_, restored) = connect()
        waitFor { restored().state.queueSize == 3 }
        assertEquals(1, restored().state.currentIndex)
        assertEquals(5_000L, restored().state.positionMs)
        assertFalse(restored().state.playWhenReady)
    }

    @Test
    fun completesTheListenLaterReminderWhenItsTrackIsPlayed() {
        val track = addTrack(app, "Nina", "Depois")
        val listenLater = SqliteListenLaterRepository(app)
        listenLater.save(track.id, "ouvir com calma")
        assertEquals(1, listenLater.pendingCount())
        startPlayerService()
        val (_, player) = connect()
        // autoPlay is true here, because actually playing the track is what completes its
        // reminder.
        player().playQueue(coordinator.preparePlaylist(ListenLaterContract.PLAYLIST_ID, autoPlay = true).queue)
        waitFor { listenLater.pendingCount() == 0 }
    }

    @Test
    fun radioAddsRecommendedTracksAtTheEndOfTheQueue() {
        val current = addTrack(app, "Sol", "Manhã")
        val sameArtist = addTrack(app, "Sol", "Tarde")
        val skipped = addTrack(app, "Sol", "Noite")
        val other = addTrack(app, "Lua", "Maré")
        val preferences = PlaybackPreferences(app)
        // Six skips mark this track as much-skipped for the ranking below.
        repeat(6) { preferences.recordSkip(skipped.id.value) }
        val picks = preferences.recommendations(SqliteMusicRepository(app).snapshot(), current.id.value, "sol")
        // Same artist first, a much-skipped track below the others, never the track playing.
        assertEquals(listOf(sameArtist.id), picks.take(1))
        assertEquals(skipped.id, picks.last())
        assertTrue(other.id in picks && current.id !in picks)

        startPlayerService()
        val (_, player) = connect()
        player().playQueue(coordinator.prepareTracks("Sol", listOf(current.id), PlaybackQueueSourceKind.AD_HOC, autoPlay = false).queue, autoPlay = false)
        waitFor { player().state.queueSize == 1 }
        val radio = coordinator.buildTracks("Rádio da Nina", picks, PlaybackQueueSourceKind.AD_HOC)
        // enqueueQueue returns how many tracks were added: all three picks.
        assertEquals(3, player().enqueueQueue(radio.queue))
        // The picks are appended after the current track, in their ranked order.
        waitFor { player().state.queueItems.map { it.title } == listOf("Manhã", "Tarde", "Maré", "Noite") }
    }

    /** Composes rememberPlayerConnection, as the app's screen does, and returns its latest value. */
    private fun connect(): Pair<ActivityController<ComponentActivity>, () -> PlayerConnection> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Destroyed at teardown only if the test has not already destroyed it.
        started += { if (!controller.get().isDestroyed) controller.destroy() }
        latest = null
        controller.get().setContent { latest = rememberPlayerConnection() }
        // Waits until composition has produced a connection that reports itself connected.
        waitFor { latest?.state?.connected == true }
        return controller to { requireNotNull(latest) }
    }

    /** Lets the main looper, the clock and the player's own thread run until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // A 20-second limit in wall-clock time; the failure message includes the last known state.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not reached in ${latest?.state}" }
            // Advances the main looper and its clock by 10 ms, then sleeps 5 ms of real time, so
            // the player's own thread can make progress too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }
}
