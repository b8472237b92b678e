/*
 * Exercises the library's Android-backed jobs in Robolectric: upgrading an old database, the scan
 * worker reading MediaStore rows and a chosen SAF tree, search and device views over what was
 * stored, persisted playlist mutations, dynamic playlists built from catalog tags, and
 * listen-later reminders. Each test first resets through LibraryHost.freshProcess. Tracks get in
 * either through the real scan worker, kicked and awaited as on audio access, or through add,
 * which builds the candidate a scan would and upserts it directly. Every check reads back through
 * SqliteMusicRepository.snapshot or findPlaylist, so it sees what was persisted and not what a
 * call returned in memory.
 */
package br.com.evsavo.ninaplayer.library

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
import android.provider.MediaStore
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentResult
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.SemanticMusicTag
import br.com.evsavo.ninaplayer.core.catalog.TagProvenance
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.LibrarySearch
import br.com.evsavo.ninaplayer.core.library.LibraryViewBuilder
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.PlaylistTagCriterion
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.playlist.DynamicPlaylistManager
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the repository is built on first use inside a test, after freshProcess has run; the
     * upgrade test depends on this, because it writes its old database file before touching music.
     */
    private val music by lazy { SqliteMusicRepository(context) }

    /**
     * Runs before every test; it is the same reset StartApp performs before launching the app.
     */
    @Before
    fun freshProcess() = LibraryHost.freshProcess(context)

    /**
     * Runs the scan the way the app does on audio access and returns only after it has finished,
     * so the snapshot assertions see its result.
     */
    private fun scanAsOnAudioAccess() {
        LibraryScanWorker.kick(context)
        // Both the one-off and the periodic unique work names are awaited, whichever of the two
        // the kick ends up scheduling.
        LibraryHost.awaitWork(context, "ninaplayer-library-scan-now", "ninaplayer-library-scan-periodic")
    }

    /**
     * Stores a track as if a MediaStore scan had found it and returns the stored track, which is
     * an existing row when the identity built from artist, title and seconds already exists.
     */
    private fun add(artist: String, title: String, album: String? = null, folder: String = "Music/", seconds: Int = 200): Track {
        val identity = CanonicalTrackIdentity.fromMetadata(artist, title, seconds)
        val track = Track(LibraryIds.track(identity.stableKey), identity, artist, title, album, seconds)
        // The fake URI comes from the identity key's hashCode, so repeating the same artist, title
        // and duration gives the same URI, and the second upsert is a rescan of a known file.
        val uri = "content://media/external/audio/media/${identity.stableKey.hashCode()}"
        val asset = TrackAsset(LibraryIds.asset(uri), track.id, uri, relativePath = folder, source = AssetSourceKind.MEDIASTORE)
        return music.upsertScannedTrack(ScannedTrackCandidate(track, asset)).track
    }

    @Test
    fun anInstallOfTheFirstSchemaUpgradesAndKeepsItsMusic() {
        // Removes any database left by an earlier test, so openOrCreateDatabase below creates a
        // brand-new file with only the old tables.
        context.deleteDatabase("ninaplayer-library.db")
        val file = context.getDatabasePath("ninaplayer-library.db").apply { parentFile?.mkdirs() }
        // use closes this handle before the repository opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE track (id TEXT PRIMARY KEY NOT NULL, identity_key TEXT NOT NULL UNIQUE, artist TEXT NOT NULL, title TEXT NOT NULL, album TEXT, duration_seconds INTEGER)")
            db.execSQL("CREATE TABLE track_asset (id TEXT PRIMARY KEY NOT NULL, track_id TEXT NOT NULL, uri TEXT NOT NULL UNIQUE, display_name TEXT, relative_path TEXT, mime_type TEXT, size_bytes INTEGER, modified_epoch_seconds INTEGER, sha256 TEXT, codec TEXT, bitrate_kbps INTEGER, source_kind TEXT NOT NULL)")
            db.execSQL("CREATE TABLE playlist (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, original_prompt TEXT, created_at_ms INTEGER NOT NULL, updated_at_ms INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE playlist_track (playlist_id TEXT NOT NULL, track_id TEXT NOT NULL, position INTEGER NOT NULL, PRIMARY KEY(playlist_id, track_id))")
            db.execSQL("CREATE TABLE repository_meta (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
            // A single row with a literal identity key and a NULL album; it must still be listed
            // after the repository opens the file.
            db.execSQL("INSERT INTO track VALUES ('t1', 'lia|mar', 'Lia', 'Mar', NULL, 200)")
            // Sets SQLite's user_version to 1, so the file presents itself as the first schema.
            db.version = 1
        }
        // music is first touched here, so the repository opens this prepared file; the title comes
        // back only if the old row survived the upgrade.
        assertEquals(listOf("Mar"), music.snapshot().tracks.map { it.title })
    }

    @Test
    fun scanWorkerStoresTheDeviceAudioAndTheNextScanReadsOnlyWhatChanged() {
        // Epoch seconds, not milliseconds; dating both files an hour back places them before the
        // second scan's incremental window.
        val hourAgo = System.currentTimeMillis() / 1000 - 3600
        // The duration is given in milliseconds: 190_400 ms is asserted below as 190 seconds.
        val sampa = LibraryHost.addDeviceAudio(context, "sampa.mp3", "Sampa", "Caetano Veloso", "Muito", 190_400, hourAgo)
        LibraryHost.addDeviceAudio(context, "aquarela.mp3", "Aquarela", "Toquinho", null, 250_000, hourAgo)
        scanAsOnAudioAccess()
        val first = music.snapshot()
        assertEquals(listOf("Caetano Veloso" to "Sampa", "Toquinho" to "Aquarela"), first.tracks.map { it.artist to it.title })
        assertEquals(190, first.tracks[0].durationSeconds)
        // A non-null sha256 shows the scan hashes each file it stores.
        assertTrue(first.assets.any { it.uri == sampa.toString() && it.source == AssetSourceKind.MEDIASTORE && it.sha256 != null })

        // An old row edited in place is outside the incremental window; the new file is inside it.
        context.contentResolver.update(sampa, ContentValues().apply { put(MediaStore.Audio.Media.TITLE, "Sampa (ao vivo)") }, null, null)
        LibraryHost.addDeviceAudio(context, "construcao.mp3", "Construção", "Chico Buarque", "Construção", 384_000)
        scanAsOnAudioAccess()
        val second = music.snapshot()
        // The title is still "Sampa" because the in-place edit was not re-read; the order is by
        // artist: Caetano, Chico, Toquinho.
        assertEquals(listOf("Sampa", "Construção", "Aquarela"), second.tracks.map { it.title })
        // Three assets, one per device file: the edited row did not produce a second asset.
        assertEquals(3, second.assets.size)
    }

    @Test
    fun scanWorkerReadsTheSafTreeChosenAsMusicStorage() {
        val dir = File(context.filesDir, "tree")
        File(dir, "Rock").mkdirs()
        // Three bytes, not real audio; the title and artist come from the metadata registered on
        // the shadow retriever below.
        File(dir, "Rock/tempo.mp3").writeBytes(byteArrayOf(1, 2, 3))
        // A non-audio file in the tree; the single asset asserted below shows the scan leaves it
        // out.
        File(dir, "leia-me.txt").writeText("not music")
        val tree = LibraryHost.documentTree(dir)
        val song = DocumentsContract.buildDocumentUriUsingTree(tree, "root/Rock/tempo.mp3")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, song), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tempo Perdido")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, song), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Legião Urbana")
        // The tree has to be saved as the music storage before the scan, which is how the worker
        // finds it.
        MusicStoragePreferences(context).setSafTree(tree)

        scanAsOnAudioAccess()

        val snapshot = music.snapshot()
        assertEquals(listOf("Legião Urbana" to "Tempo Perdido"), snapshot.tracks.map { it.artist to it.title })
        val asset = snapshot.assets.single()
        assertEquals(song.toString(), asset.uri)
        // The folder is relative to the tree root and ends in a slash.
        assertEquals("Rock/", asset.relativePath)
        assertEquals(AssetSourceKind.SAF_TREE, asset.source)
    }

    @Test
    fun snapshotSearchAndDeviceViewShowTheStoredLibrary() {
        add("Caetano Veloso", "Sampa", "Muito", "Music/MPB/")
        add("Caetano Veloso", "Leãozinho", "Bicho", "Music/MPB/")
        add("Daft Punk", "One More Time", null, "Download/")

        val snapshot = music.snapshot()
        // Both Caetano Veloso tracks come before Daft Punk's, so tracks are grouped by artist.
        assertEquals(listOf("Leãozinho", "Sampa", "One More Time"), snapshot.tracks.map { it.title })
        assertEquals(listOf("Sampa"), LibrarySearch.tracks(snapshot, "sampa").map { it.title })
        // "caetano" matches no title, so both results come from the artist field.
        assertEquals(setOf("Sampa", "Leãozinho"), LibrarySearch.tracks(snapshot, "caetano").map { it.title }.toSet())

        val view = LibraryViewBuilder.device(snapshot)
        // Folders sorted by path, each with the number of tracks it holds.
        assertEquals(listOf("Download/" to 1, "Music/MPB/" to 2), view.folders.map { it.path to it.trackIds.size })
        assertEquals(listOf("Caetano Veloso", "Daft Punk"), view.artists.map { it.value })
        // The track with no album is grouped under "Álbum desconhecido", which comes after the
        // named albums.
        assertEquals(listOf("Bicho", "Muito", "Álbum desconhecido"), view.albums.map { it.value })
    }

    @Test
    fun playlistMutationsArePersistedInOrder() {
        val (a, b, c) = listOf("A", "B", "C").map { add("Artista", it).id }
        val id = LibraryIds.playlist()
        // Applies one mutation through the repository and returns the playlist's track ids in
        // entry order.
        fun apply(mutation: PlaylistMutation) = music.applyPlaylistMutation(mutation).entries.map { it.trackId }

        assertEquals(listOf(a, b), apply(PlaylistMutation.Create(id, "Tarde", "músicas calmas", listOf(a, b))))
        // Extend appends only c: b is already in the playlist, and a second copy is not added.
        assertEquals(listOf(a, b, c), apply(PlaylistMutation.Extend(id, listOf(b, c))))
        assertEquals(listOf(c, a, b), apply(PlaylistMutation.Reorder(id, listOf(c, a, b))))
        // Removing a keeps the remaining entries in their existing order.
        assertEquals(listOf(c, b), apply(PlaylistMutation.RemoveTracks(id, setOf(a))))
        assertEquals(listOf(a), apply(PlaylistMutation.ReplaceTracks(id, listOf(a))))
        // Refine renames the playlist and appends c after the current entry a; the original prompt
        // is left as it was.
        assertEquals(listOf(a, c), apply(PlaylistMutation.Refine(id, name = "Noite", localTrackIds = listOf(c))))

        // Read back from storage, so the check covers what was persisted and not only the value
        // each apply returned.
        val stored = requireNotNull(music.findPlaylist(id))
        assertEquals("Noite" to "músicas calmas", stored.name to stored.originalPrompt)
        assertEquals(listOf(a, c), stored.entries.map { it.trackId })
    }

    @Test
    fun dynamicPlaylistIsMaterialisedFromCatalogTags() {
        val catalog = SqliteCatalogRepository(context)
        // Artist and title are both set to title; each track gets one GENRE tag with confidence
        // 0.9.
        fun tagged(title: String, genre: String): TrackId = add(title, title).id.also {
            catalog.persistEnrichment(CatalogEnrichmentResult(it, listOf(SemanticMusicTag(CatalogFacet.GENRE, genre, 0.9, TagProvenance.MODEL_KNOWLEDGE))), 1L)
        }
        val samba = tagged("Samba", "Samba")
        tagged("Rock", "Rock")
        // The tag is lower-case "samba", yet the "Samba" rule below includes this track, so tag
        // values match without regard to case.
        val pagode = tagged("Pagode", "samba")
        val id = LibraryIds.playlist()
        val rule = DynamicPlaylistRule(include = listOf(PlaylistTagCriterion(CatalogFacet.GENRE, "Samba")))
        // A dynamic playlist is created empty; its entries come only from the refresh below.
        music.applyPlaylistMutation(PlaylistMutation.Create(id, "Roda", null, emptyList(), PlaylistMode.DYNAMIC, rule))

        val playlist = requireNotNull(DynamicPlaylistManager(context).refresh(id))

        assertEquals(setOf(samba, pagode), playlist.entries.map { it.trackId }.toSet())
        // The first refresh is materialisation generation 1.
        assertEquals(1, playlist.materializationGeneration)
    }

    @Test
    fun listenLaterKeepsOnePendingReminderPerTrackUntilCompleted() {
        val listenLater = SqliteListenLaterRepository(context)
        val track = add("Gal Costa", "Vapor Barato").id

        // A blank note is accepted, and the returned playlist is the fixed listen-later playlist.
        val playlist = listenLater.save(track, "  ")
        // Saving the same track again adds no second entry and no second pending reminder, as the
        // two asserts below check.
        listenLater.save(track, "de novo")

        assertEquals(ListenLaterContract.PLAYLIST_ID, playlist.id)
        assertEquals(listOf(track), requireNotNull(music.findPlaylist(playlist.id)).entries.map { it.trackId })
        assertEquals(1, listenLater.pendingCount())
        // markCompleted returns true only while the track still has a pending reminder, which is
        // why the second call returns false.
        assertTrue(listenLater.markCompleted(track))
        assertFalse(listenLater.markCompleted(track))
        assertEquals(0, listenLater.pendingCount())
    }
}
