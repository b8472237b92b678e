/*
 * Checks queue building and resume rules as plain JVM tests, without Robolectric. The fixed
 * snapshot has three tracks: t1 with two files, t2 with none and t3 with one MediaStore file, and
 * a playlist whose entries are listed out of position order. PlaybackQueueFactory turns either the
 * playlist or a list of ids into queue items plus the ids it could not play. PlaybackStateRules
 * decides where a saved position resumes.
 */
package br.com.evsavo.ninaplayer.player

import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistEntry
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackAssetId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueFactory
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.core.player.PlaybackStateRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PlaybackRulesTest {
    /**
     * Three tracks by artist "A", each 200 seconds long.
     */
    private val tracks = listOf("t1", "t2", "t3").map { id ->
        Track(TrackId(id), CanonicalTrackIdentity.fromMetadata("A", id, 200), "A", id, durationSeconds = 200)
    }
    private val snapshot = LibrarySnapshot(
        tracks = tracks,
        assets = listOf(
            TrackAsset(TrackAssetId("imported"), TrackId("t1"), "file:///imported.mp3"),
            TrackAsset(TrackAssetId("download"), TrackId("t1"), "file:///download.mp3", source = AssetSourceKind.NINAPLAYER_DOWNLOAD),
            TrackAsset(TrackAssetId("store"), TrackId("t3"), "content://media/3", source = AssetSourceKind.MEDIASTORE),
        ),
        playlists = listOf(
            Playlist(
                PlaylistId("pl"), "Mix",
                entries = listOf(PlaylistEntry(TrackId("t3"), 2), PlaylistEntry(TrackId("t2"), 0), PlaylistEntry(TrackId("t1"), 1)),
            ),
        ),
    )

    @Test
    fun playlistQueueFollowsEntryOrderSkipsTracksWithoutFilesAndPrefersTheAppsDownload() {
        val result = PlaybackQueueFactory.fromPlaylist(snapshot, PlaylistId("pl"), PlaybackQueueId("q"), 7L)
        // t2 has no asset, so it is reported missing instead of queued.
        assertEquals(listOf(TrackId("t2")), result.missingTrackIds)
        // By position the queue is t1 then t3, and t1 plays the app's download in preference to
        // the imported file.
        assertEquals(listOf("file:///download.mp3", "content://media/3"), result.queue.items.map { it.uri })
        // Positions are renumbered after skipping t2, so the queue has no gap.
        assertEquals(listOf(0, 1), result.queue.items.map { it.position })
        // 200 s becomes 200_000 ms.
        assertEquals(200_000L, result.queue.items.first().durationMs)
        assertEquals(PlaylistId("pl"), result.queue.sourcePlaylistId)
        // An unknown playlist id throws instead of returning an empty queue.
        assertThrows(IllegalArgumentException::class.java) {
            PlaybackQueueFactory.fromPlaylist(snapshot, PlaylistId("gone"), PlaybackQueueId("q"), 7L)
        }
    }

    @Test
    fun trackQueueKeepsTheFirstOfRepeatedIdsAndReportsMissingOnes() {
        val result = PlaybackQueueFactory.fromTracks(
            snapshot, listOf(TrackId("t3"), TrackId("t1"), TrackId("t3"), TrackId("t2"), TrackId("t9")),
            "Seleção", PlaybackQueueSourceKind.AD_HOC, PlaybackQueueId("q"), 7L,
        )
        // The second t3 is dropped and the first keeps its place.
        assertEquals(listOf(TrackId("t3"), TrackId("t1")), result.queue.items.map { it.trackId })
        // Missing ids are reported in input order, whether the track has no file (t2) or does not
        // exist at all (t9).
        assertEquals(listOf(TrackId("t2"), TrackId("t9")), result.missingTrackIds)
        // A queue built from tracks has no source playlist.
        assertEquals(null, result.queue.sourcePlaylistId)
    }

    @Test
    fun resumePositionRestartsNearEitherEndOfTheTrack() {
        // 2_999 ms, just under three seconds from the start, restarts at zero.
        assertEquals(0L, PlaybackStateRules.normalizedResumePosition(2_999, 200_000))
        // 192_001 ms is within 8 s of the 200_000 ms end, so it also restarts; 192_000 ms, exactly
        // 8 s before the end, is kept.
        assertEquals(0L, PlaybackStateRules.normalizedResumePosition(192_001, 200_000))
        assertEquals(192_000L, PlaybackStateRules.normalizedResumePosition(192_000, 200_000))
        // Without a duration only the start rule can apply, so even 500_000 ms is kept.
        assertEquals(500_000L, PlaybackStateRules.normalizedResumePosition(500_000, null))
    }
}
