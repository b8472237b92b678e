/*
 * Checks the library's rules on small hand-built inputs: how upsertScannedTrack merges scanned
 * files into recordings, how PlaylistMutator validates mutations and materialises dynamic
 * playlists, and how LibrarySearch matches and ranks. candidate builds the Track and TrackAsset
 * pair a scan would produce, with an optional sha256 so that matching files by their bytes can be
 * driven directly. Only the upsert test touches SQLite, and it resets the host first. The mutator
 * and search tests work on in-memory values only.
 */
package br.com.evsavo.ninaplayer.library

import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.LibrarySearch
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistEntry
import br.com.evsavo.ninaplayer.core.library.PlaylistEntryOrigin
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.PlaylistMutator
import br.com.evsavo.ninaplayer.core.library.PlaylistTagCriterion
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.host.LibraryHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    /**
     * The track id comes from the identity's stable key and the asset id from the URI, so equal
     * metadata gives equal track ids and an equal URI gives an equal asset id.
     */
    private fun candidate(artist: String, title: String, seconds: Int?, uri: String, sha: String? = null): ScannedTrackCandidate {
        val identity = CanonicalTrackIdentity.fromMetadata(artist, title, seconds)
        val track = Track(LibraryIds.track(identity.stableKey), identity, artist, title, durationSeconds = seconds)
        return ScannedTrackCandidate(track, TrackAsset(LibraryIds.asset(uri), track.id, uri, sha256 = sha, source = AssetSourceKind.MEDIASTORE))
    }

    @Test
    fun upsertJoinsFilesOfOneRecordingAndRecognisesKnownFiles() {
        val context = RuntimeEnvironment.getApplication()
        LibraryHost.freshProcess(context)
        val music = SqliteMusicRepository(context)
        // This first file carries the hash "aa", which the same-bytes case below is matched
        // against.
        val first = music.upsertScannedTrack(candidate("Caetano Veloso", "Sampa", 191, "content://a/1", "aa"))

        // Case, accents, punctuation and a duration in the same 5 s bucket give the same identity.
        val copy = music.upsertScannedTrack(candidate("caetano  veloso", "Sampá!", 189, "content://a/2"))
        // newTrack is false and the track id is the first one's, so the copy was joined to the
        // existing recording.
        assertEquals(first.track.id to false, copy.track.id to copy.newTrack)
        // A new URI is still stored as a new asset of that recording.
        assertTrue(copy.newAsset)

        // The same bytes under another name, and the same file scanned again, add nothing.
        val sameBytes = music.upsertScannedTrack(candidate("Caetano Veloso", "Sampa", 191, "content://a/3", "aa"))
        assertEquals("content://a/1" to false, sameBytes.asset.uri to sameBytes.newAsset)
        // The URI is already known, so the stored track keeps "Caetano Veloso" even though this
        // scan reports a different artist.
        val rescan = music.upsertScannedTrack(candidate("Artista desconhecido", "Sampa", 191, "content://a/1"))
        assertEquals("Caetano Veloso" to false, rescan.track.artist to rescan.newAsset)

        // 240 s falls in another duration bucket from 191 s, so the same artist and title give a
        // new recording.
        val other = music.upsertScannedTrack(candidate("Caetano Veloso", "Sampa", 240, "content://a/4"))
        assertTrue(other.newTrack)
        assertEquals(2 to 3, music.snapshot().let { it.tracks.size to it.assets.size })
    }

    @Test
    fun playlistMutatorKeepsItsRules() {
        val (a, b, c, d) = listOf("a", "b", "c", "d").map(::TrackId)
        val id = PlaylistId("pl")
        val mutator = PlaylistMutator()
        val rule = DynamicPlaylistRule(include = listOf(PlaylistTagCriterion(CatalogFacet.GENRE, "samba")))

        // A DYNAMIC playlist created without a rule is rejected.
        assertThrows(IllegalArgumentException::class.java) { mutator.apply(null, PlaylistMutation.Create(id, "x", null, emptyList(), PlaylistMode.DYNAMIC)) }
        // Duplicates in a Create are dropped, and the first occurrence keeps its place: a, b, a
        // becomes a, b.
        val static = mutator.apply(null, PlaylistMutation.Create(id, "x", null, listOf(a, b, a)))
        assertEquals(listOf(a, b), static.entries.map { it.trackId })
        // Create on a playlist that already exists is rejected.
        assertThrows(IllegalArgumentException::class.java) { mutator.apply(static, PlaylistMutation.Create(id, "x", null, emptyList())) }
        // A Reorder has to name every entry; listing only b leaves out a, so it is rejected.
        assertThrows(IllegalArgumentException::class.java) { mutator.apply(static, PlaylistMutation.Reorder(id, listOf(b))) }
        // MaterializeDynamic is rejected on a static playlist.
        assertThrows(IllegalArgumentException::class.java) { mutator.apply(static, PlaylistMutation.MaterializeDynamic(id, listOf(c))) }

        // Materialising keeps pinned tracks first, rebuilds the dynamic ones and skips suppressed ones.
        val dynamic = Playlist(
            id, "d", mode = PlaylistMode.DYNAMIC, dynamicRule = rule, suppressedTrackIds = setOf(d),
            entries = listOf(PlaylistEntry(a, 0, PlaylistEntryOrigin.DYNAMIC_LOCAL), PlaylistEntry(b, 1, PlaylistEntryOrigin.PINNED)),
        )
        // Of the candidates, b is already pinned and stays first, d is suppressed and skipped, and
        // c becomes the only dynamic entry; the old dynamic a, which is missing from the new list,
        // is dropped.
        val materialised = mutator.apply(dynamic, PlaylistMutation.MaterializeDynamic(id, listOf(c, d, b)))
        assertEquals(listOf(b to PlaylistEntryOrigin.PINNED, c to PlaylistEntryOrigin.DYNAMIC_LOCAL), materialised.entries.map { it.trackId to it.origin })
        // Positions are renumbered from zero after materialising.
        assertEquals(listOf(0, 1), materialised.entries.map { it.position })
        assertEquals(1, materialised.materializationGeneration)

        // A blank name leaves the old name; switching to STATIC also removes the dynamic rule.
        val refined = mutator.apply(materialised, PlaylistMutation.Refine(id, name = " ", mode = PlaylistMode.STATIC))
        assertEquals("d" to PlaylistMode.STATIC, refined.name to refined.mode)
        assertNull(refined.dynamicRule)
    }

    @Test
    fun searchIgnoresCaseAndAccentsAndRanksTitlesFirst() {
        // A null duration, so the identity doesn't depend on a duration bucket.
        fun track(artist: String, title: String) = CanonicalTrackIdentity.fromMetadata(artist, title, null).let { Track(LibraryIds.track(it.stableKey), it, artist, title) }
        val snapshot = LibrarySnapshot(listOf(track("Sampa Crew", "Saudade"), track("Caetano Veloso", "Sampa"), track("Gal Costa", "Café")), emptyList(), emptyList())

        // "SAMPA" matches the title Sampa and the artist Sampa Crew; the title match is ranked
        // first.
        assertEquals(listOf("Sampa", "Saudade"), LibrarySearch.tracks(snapshot, "SAMPA").map { it.title })
        // The unaccented query "cafe" finds "Café".
        assertEquals(listOf("Café"), LibrarySearch.tracks(snapshot, "cafe").map { it.title })
        // A blank query matches every track instead of none.
        assertEquals(3, LibrarySearch.tracks(snapshot, "  ").size)
        assertTrue(LibrarySearch.tracks(snapshot, "rock").isEmpty())
    }
}
