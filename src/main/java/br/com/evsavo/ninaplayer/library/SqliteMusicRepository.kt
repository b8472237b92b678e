/*
 * Stores the music library in SQLite and maps its rows to and from domain objects: tracks, the
 * file assets that point at them, playlists with ordered entries, optional dynamic rules and
 * per-playlist track suppressions. Reads turn cursor rows into objects through small by-name
 * column helpers. Each playlist read fans out into further queries for its entries, rule and
 * suppressions. Writes run inside a transaction, so an exception rolls them all back. Scanned
 * files are matched first by asset hash or URI and then by track identity key, while playlist
 * changes are computed by PlaylistMutator and saved by rewriting the playlist's rows.
 */
package br.com.evsavo.ninaplayer.library

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.MusicRepository
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistEntry
import br.com.evsavo.ninaplayer.core.library.PlaylistEntryOrigin
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.PlaylistMutator
import br.com.evsavo.ninaplayer.core.library.PlaylistRulePolarity
import br.com.evsavo.ninaplayer.core.library.PlaylistTagCriterion
import br.com.evsavo.ninaplayer.core.library.ReconcileResult
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackAssetId
import br.com.evsavo.ninaplayer.core.library.TrackDeletePlan
import br.com.evsavo.ninaplayer.core.library.TrackDeletePlanner
import br.com.evsavo.ninaplayer.core.library.TrackId
import java.text.Normalizer
import java.util.Locale

class SqliteMusicRepository(context: Context) : MusicRepository {
    /**
     * Every read and write in this class goes through this helper's readable or writable database.
     */
    private val helper = NinaLibraryDbHelper.get(context)

    /**
     * Runs three separate queries with no transaction around them. Tracks come back ordered by
     * artist and title, playlists by most recent update, and assets in whatever order the table
     * returns.
     */
    override fun snapshot(): LibrarySnapshot {
        val db = helper.readableDatabase
        val tracks = readTracks(db)
        val assets = readAssets(db)
        val playlists = readPlaylists(db)
        return LibrarySnapshot(tracks, assets, playlists)
    }

    /**
     * Limited to one row. The returned identity is rebuilt from artist, title and duration by
     * toTrack rather than taken from the stored key.
     */
    override fun findTrack(id: TrackId): Track? =
        helper.readableDatabase.query("track", TRACK_COLUMNS, "id=?", arrayOf(id.value), null, null, null, "1").use { cursor -> if (cursor.moveToFirst()) cursor.toTrack() else null }

    override fun findPlaylist(id: PlaylistId): Playlist? {
        val db = helper.readableDatabase
        return db.query("playlist", PLAYLIST_COLUMNS, "id=?", arrayOf(id.value), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) return null
            db.readPlaylist(cursor)
        }
    }

    /**
     * Runs in two stages. A known file, matched by hash or URI, only gets its track and asset
     * metadata refreshed, and both flags are false. Otherwise a track with the same identity key
     * is reused, or the candidate track is inserted. Then a new asset row is linked to it. The
     * third flag is true only when a track was inserted; the fourth is true whenever an asset was
     * inserted.
     */
    override fun upsertScannedTrack(candidate: ScannedTrackCandidate): ReconcileResult {
        val db = helper.writableDatabase
        db.beginTransaction()
        return try {
            val asset = db.findAssetByShaOrUri(candidate.asset.sha256, candidate.asset.uri)
            if (asset != null) {
                // An asset whose track row is missing throws here, and the finally block then ends
                // the transaction without committing.
                val track = requireNotNull(db.findTrackInDb(asset.trackId))
                val refreshedTrack = db.refreshTrackMetadata(track, candidate.track)
                val refreshedAsset = db.refreshAssetMetadata(asset, candidate.asset)
                // Must be called before the early return. The finally block still runs and
                // commits.
                db.setTransactionSuccessful()
                return ReconcileResult(refreshedTrack, refreshedAsset, false, false)
            }
            val existingTrack = db.findTrackByIdentity(candidate.track.identity.stableKey)
            val track = existingTrack ?: candidate.track.also { db.insertTrack(it) }
            // Re-points the asset at the resolved track, so a file whose identity matched an
            // existing track joins that track instead of the candidate's id.
            val newAsset = candidate.asset.copy(trackId = track.id)
            db.insertAsset(newAsset)
            db.setTransactionSuccessful()
            ReconcileResult(track, newAsset, existingTrack == null, true)
        } finally {
            db.endTransaction()
        }
    }

    override fun applyPlaylistMutation(mutation: PlaylistMutation): Playlist {
        val db = helper.writableDatabase
        db.beginTransaction()
        return try {
            // This when has no else branch, so it must list every mutation subtype; a new subtype
            // will not compile until it is added here.
            val playlistId = when (mutation) {
                is PlaylistMutation.Create -> mutation.playlistId
                is PlaylistMutation.Extend -> mutation.playlistId
                is PlaylistMutation.RemoveTracks -> mutation.playlistId
                is PlaylistMutation.Reorder -> mutation.playlistId
                is PlaylistMutation.ReplaceTracks -> mutation.playlistId
                is PlaylistMutation.Refine -> mutation.playlistId
                is PlaylistMutation.MaterializeDynamic -> mutation.playlistId
            }
            // Runs before the playlist is read. Tracks re-added by Extend, ReplaceTracks or Refine
            // drop out of the suppressed set the mutator receives, so they are not filtered out
            // again.
            db.clearExplicitSuppressions(mutation)
            val current = db.findPlaylistInDb(playlistId)
            val next = PlaylistMutator().apply(current, mutation)
            // A missing playlist row means the mutation creates it, so the row is inserted rather
            // than updated.
            db.persistPlaylist(next, isNew = current == null)
            db.setTransactionSuccessful()
            // Re-reads the stored row so the result carries the timestamps and normalized entries
            // actually written.
            requireNotNull(db.findPlaylistInDb(playlistId))
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Builds a full library snapshot for each plan, so its cost grows with the size of the
     * library.
     */
    override fun planDeleteTrack(trackId: TrackId): TrackDeletePlan = TrackDeletePlanner.plan(snapshot(), trackId)

    /**
     * Deletes only the track row, with no transaction and no playlist rewrite.
     * deleteTrackEverywhere also removes the track from playlists first.
     */
    fun deleteTrackRecord(trackId: TrackId) {
        helper.writableDatabase.delete("track", "id=?", arrayOf(trackId.value))
    }

    fun removeFromPlaylist(playlistId: PlaylistId, trackId: TrackId): Playlist =
        applyPlaylistMutation(PlaylistMutation.RemoveTracks(playlistId, setOf(trackId)))

    fun suppressTrackInPlaylist(playlistId: PlaylistId, trackId: TrackId, reason: String?): Playlist {
        val db = helper.writableDatabase
        db.beginTransaction()
        return try {
            // A missing playlist throws IllegalArgumentException, and nothing is committed.
            val current = db.findPlaylistInDb(playlistId) ?: throw IllegalArgumentException("playlist ${playlistId.value} not found")
            val next = PlaylistMutator().apply(current, PlaylistMutation.RemoveTracks(playlistId, setOf(trackId)))
            db.persistPlaylist(next, isNew = false)
            // CONFLICT_REPLACE makes suppressing the same track again overwrite the reason and
            // timestamp instead of failing.
            db.insertWithOnConflict(
                "playlist_track_suppression",
                null,
                ContentValues().apply {
                    put("playlist_id", playlistId.value)
                    put("track_id", trackId.value)
                    // A blank or whitespace-only reason is stored as NULL. For example, "  " is
                    // trimmed to an empty string and becomes null.
                    put("reason", reason?.trim()?.takeIf { it.isNotEmpty() })
                    put("created_at_ms", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            db.setTransactionSuccessful()
            requireNotNull(db.findPlaylistInDb(playlistId))
        } finally {
            db.endTransaction()
        }
    }

    fun deleteTrackEverywhere(trackId: TrackId): Boolean {
        val db = helper.writableDatabase
        db.beginTransaction()
        return try {
            // Playlist ids are collected and the cursor is closed before any rows are rewritten.
            val playlistIds = db.query("playlist_track", arrayOf("playlist_id"), "track_id=?", arrayOf(trackId.value), null, null, null).use { cursor ->
                buildList { while (cursor.moveToNext()) add(PlaylistId(cursor.getString(0))) }
            }
            for (playlistId in playlistIds) {
                // Skips ids whose playlist row can no longer be found.
                val playlist = db.findPlaylistInDb(playlistId) ?: continue
                db.persistPlaylist(PlaylistMutator().apply(playlist, PlaylistMutation.RemoveTracks(playlistId, setOf(trackId))), isNew = false)
            }
            // Returns true only if a track row was actually deleted, yet playlists are rewritten
            // either way.
            val deleted = db.delete("track", "id=?", arrayOf(trackId.value)) > 0
            db.setTransactionSuccessful()
            deleted
        } finally {
            db.endTransaction()
        }
    }

    /**
     * insertOrThrow raises an SQLException on a constraint violation, such as a duplicate id,
     * which aborts the surrounding transaction. A null duration or year is left out of the values
     * instead of being written.
     */
    private fun SQLiteDatabase.insertTrack(track: Track) {
        insertOrThrow("track", null, ContentValues().apply {
            put("id", track.id.value); put("identity_key", track.identity.stableKey); put("artist", track.artist); put("title", track.title); put("album", track.album)
            track.durationSeconds?.let { put("duration_seconds", it) }
            put("album_artist", track.albumArtist); track.year?.let { put("year", it) }; put("genre", track.genre)
        })
    }

    /**
     * The source kind is stored by enum name and read back with valueOf, so renaming a constant
     * breaks rows already stored.
     */
    private fun SQLiteDatabase.insertAsset(asset: TrackAsset) {
        insertOrThrow("track_asset", null, ContentValues().apply {
            put("id", asset.id.value); put("track_id", asset.trackId.value); put("uri", asset.uri); put("display_name", asset.displayName); put("relative_path", asset.relativePath); put("mime_type", asset.mimeType)
            asset.sizeBytes?.let { put("size_bytes", it) }; asset.modifiedEpochSeconds?.let { put("modified_epoch_seconds", it) }; put("sha256", asset.sha256); put("codec", asset.codec)
            asset.bitrateKbps?.let { put("bitrate_kbps", it) }; put("source_kind", asset.source.name)
        })
    }

    // Trimmed value, or null when it is blank or a placeholder for missing metadata.
    private fun String?.useful(): String? = this?.trim()?.takeIf { it.isNotEmpty() && it != "<unknown>" && it != "Artista desconhecido" && it != "Faixa sem título" }

    /**
     * A non-placeholder observed value wins over the existing one; otherwise the existing value is
     * kept. For example, existing artist "Foo" with observed "<unknown>" stays "Foo". Duration is
     * taken only when greater than zero, and year whenever it is non-null. The identity is then
     * recomputed from the merged artist, title and duration.
     */
    private fun SQLiteDatabase.refreshTrackMetadata(existing: Track, observed: Track): Track {
        val refreshed = existing.copy(
            artist = observed.artist.useful() ?: existing.artist,
            title = observed.title.useful() ?: existing.title,
            album = observed.album.useful() ?: existing.album,
            durationSeconds = observed.durationSeconds?.takeIf { it > 0 } ?: existing.durationSeconds,
            albumArtist = observed.albumArtist.useful() ?: existing.albumArtist,
            year = observed.year ?: existing.year,
            genre = observed.genre.useful() ?: existing.genre
        ).let { it.copy(identity = CanonicalTrackIdentity.fromMetadata(it.artist, it.title, it.durationSeconds)) }
        // Data-class equality skips the UPDATE entirely when nothing changed.
        if (refreshed == existing) return existing
        // Looks up which track, if any, already holds the recomputed key. The returned Track
        // carries the new identity even when the row keeps its old key.
        val identityOwner = findTrackByIdentity(refreshed.identity.stableKey)?.id?.value
        update("track", ContentValues().apply {
            // The identity key is only taken over when no other track already owns it.
            if (identityOwner == null || identityOwner == existing.id.value) put("identity_key", refreshed.identity.stableKey)
            put("artist", refreshed.artist); put("title", refreshed.title); put("album", refreshed.album)
            // Null values are skipped, so the UPDATE leaves those columns as they were instead of
            // clearing them.
            refreshed.durationSeconds?.let { put("duration_seconds", it) }
            put("album_artist", refreshed.albumArtist); refreshed.year?.let { put("year", it) }; put("genre", refreshed.genre)
        }, "id=?", arrayOf(existing.id.value))
        return refreshed
    }

    /**
     * Refreshes only the descriptive file fields from a rescan. URI, hash, codec, bitrate and
     * source kind keep their stored values, and observed nulls never overwrite known data.
     */
    private fun SQLiteDatabase.refreshAssetMetadata(existing: TrackAsset, observed: TrackAsset): TrackAsset {
        val refreshed = existing.copy(
            displayName = observed.displayName ?: existing.displayName,
            relativePath = observed.relativePath ?: existing.relativePath,
            mimeType = observed.mimeType ?: existing.mimeType,
            sizeBytes = observed.sizeBytes ?: existing.sizeBytes,
            modifiedEpochSeconds = observed.modifiedEpochSeconds ?: existing.modifiedEpochSeconds
        )
        if (refreshed == existing) return existing
        update("track_asset", ContentValues().apply {
            put("display_name", refreshed.displayName)
            put("relative_path", refreshed.relativePath)
            put("mime_type", refreshed.mimeType)
            refreshed.sizeBytes?.let { put("size_bytes", it) }
            refreshed.modifiedEpochSeconds?.let { put("modified_epoch_seconds", it) }
        }, "id=?", arrayOf(existing.id.value))
        return refreshed
    }

    /**
     * Saves the full state each time: the playlist row, all of its entries and its rule are
     * rewritten from the given object.
     */
    private fun SQLiteDatabase.persistPlaylist(playlist: Playlist, isNew: Boolean) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("id", playlist.id.value); put("name", playlist.name); put("original_prompt", playlist.originalPrompt); put("mode", playlist.mode.name)
            put("materialization_generation", playlist.materializationGeneration)
            // Keeps the playlist's own creation time when it has one, and falls back to now. The
            // update time is always now.
            put("created_at_ms", playlist.createdAtEpochMillis ?: now); put("updated_at_ms", now)
        }
        if (isNew) insertOrThrow("playlist", null, values) else update("playlist", values, "id=?", arrayOf(playlist.id.value))
        // Deleting every entry before re-inserting makes the stored positions exactly those
        // computed by the mutator, and removed tracks disappear.
        delete("playlist_track", "playlist_id=?", arrayOf(playlist.id.value))
        for (entry in playlist.entries.sortedBy { it.position }) {
            insertOrThrow("playlist_track", null, ContentValues().apply {
                put("playlist_id", playlist.id.value); put("track_id", entry.trackId.value); put("position", entry.position); put("origin", entry.origin.name)
            })
        }
        persistRule(playlist.id, playlist.dynamicRule)
    }

    /**
     * Constraint rows are deleted before their rule row. With a null rule both tables end up empty
     * for this playlist, and readRule then returns null.
     */
    private fun SQLiteDatabase.persistRule(playlistId: PlaylistId, rule: DynamicPlaylistRule?) {
        delete("playlist_rule_constraint", "playlist_id=?", arrayOf(playlistId.value))
        delete("playlist_rule", "playlist_id=?", arrayOf(playlistId.value))
        if (rule == null) return
        insertOrThrow("playlist_rule", null, ContentValues().apply {
            // Booleans are stored as 1 or 0, and readRule decodes them by comparing with zero.
            put("playlist_id", playlistId.value); put("target_track_count", rule.targetTrackCount); put("allow_web_fill", if (rule.allowWebFill) 1 else 0)
            put("min_overall_score", rule.minOverallScore); put("max_tracks_per_artist", rule.maxTracksPerArtist)
        })
        rule.include.forEach { insertConstraint(playlistId.value, PlaylistRulePolarity.INCLUDE, it) }
        rule.exclude.forEach { insertConstraint(playlistId.value, PlaylistRulePolarity.EXCLUDE, it) }
    }

    /**
     * Stores a normalized value, used only for ordering when the rule is read, and the trimmed
     * display value, which is what readRule turns back into a criterion.
     */
    private fun SQLiteDatabase.insertConstraint(playlistId: String, polarity: PlaylistRulePolarity, criterion: PlaylistTagCriterion) {
        insertOrThrow("playlist_rule_constraint", null, ContentValues().apply {
            put("playlist_id", playlistId); put("polarity", polarity.name); put("facet", criterion.facet.name)
            put("normalized_value", normalize(criterion.value)); put("display_value", criterion.value.trim())
            put("min_confidence", criterion.minConfidence); put("weight", criterion.weight); put("required", if (criterion.required) 1 else 0)
        })
    }

    /**
     * Each reader drains its cursor into a list, and use closes the cursor afterwards.
     */
    private fun readTracks(db: SQLiteDatabase): List<Track> = db.query("track", TRACK_COLUMNS, null, null, null, null, "artist,title").use { c -> buildList { while (c.moveToNext()) add(c.toTrack()) } }
    private fun readAssets(db: SQLiteDatabase): List<TrackAsset> = db.query("track_asset", ASSET_COLUMNS, null, null, null, null, null).use { c -> buildList { while (c.moveToNext()) add(c.toAsset()) } }
    private fun readPlaylists(db: SQLiteDatabase): List<Playlist> = db.query("playlist", PLAYLIST_COLUMNS, null, null, null, null, "updated_at_ms DESC").use { c -> buildList { while (c.moveToNext()) add(db.readPlaylist(c)) } }

    /**
     * Each call issues three more queries: entries, rule and suppressions. valueOf throws if the
     * stored mode name matches no PlaylistMode constant.
     */
    private fun SQLiteDatabase.readPlaylist(c: Cursor): Playlist {
        val id = PlaylistId(c.str("id"))
        return Playlist(
            id, c.str("name"), c.nullableStr("original_prompt"), readPlaylistEntries(id), c.nullableLong("created_at_ms"), c.nullableLong("updated_at_ms"),
            PlaylistMode.valueOf(c.str("mode")), readRule(id), c.int("materialization_generation"), readSuppressedTrackIds(id)
        )
    }

    /**
     * Returns the ids of tracks explicitly suppressed in this playlist; an empty set means none.
     */
    private fun SQLiteDatabase.readSuppressedTrackIds(playlistId: PlaylistId): Set<TrackId> =
        query("playlist_track_suppression", arrayOf("track_id"), "playlist_id=?", arrayOf(playlistId.value), null, null, "track_id").use { c ->
            buildSet { while (c.moveToNext()) add(TrackId(c.getString(0))) }
        }

    /**
     * Only Extend, ReplaceTracks and Refine lift suppressions, and a Refine with null local track
     * ids lifts none. distinct avoids issuing the same DELETE twice.
     */
    private fun SQLiteDatabase.clearExplicitSuppressions(mutation: PlaylistMutation) {
        val (playlistId, trackIds) = when (mutation) {
            is PlaylistMutation.Extend -> mutation.playlistId to mutation.trackIds
            is PlaylistMutation.ReplaceTracks -> mutation.playlistId to mutation.trackIds
            is PlaylistMutation.Refine -> mutation.playlistId to mutation.localTrackIds.orEmpty()
            else -> return
        }
        for (trackId in trackIds.distinct()) {
            delete("playlist_track_suppression", "playlist_id=? AND track_id=?", arrayOf(playlistId.value, trackId.value))
        }
    }

    /**
     * Entries come back sorted by position, matching the order in which persistPlaylist wrote
     * them.
     */
    private fun SQLiteDatabase.readPlaylistEntries(id: PlaylistId): List<PlaylistEntry> =
        query("playlist_track", arrayOf("track_id", "position", "origin"), "playlist_id=?", arrayOf(id.value), null, null, "position").use { c ->
            buildList { while (c.moveToNext()) add(PlaylistEntry(TrackId(c.str("track_id")), c.int("position"), PlaylistEntryOrigin.valueOf(c.str("origin")))) }
        }

    private fun SQLiteDatabase.readRule(playlistId: PlaylistId): DynamicPlaylistRule? {
        // Returns null from inside use when there is no rule row. Otherwise the four scalar
        // columns are packed into an array and cast back below.
        val base = query("playlist_rule", arrayOf("target_track_count", "allow_web_fill", "min_overall_score", "max_tracks_per_artist"), "playlist_id=?", arrayOf(playlistId.value), null, null, null, "1")
            .use { c -> if (!c.moveToFirst()) return null else arrayOf<Any>(c.getInt(0), c.getInt(1), c.getDouble(2), c.getInt(3)) }
        val include = mutableListOf<PlaylistTagCriterion>(); val exclude = mutableListOf<PlaylistTagCriterion>()
        // Criteria are ordered by polarity, facet and normalized value, not by insertion order, so
        // a reloaded rule can list them differently than when it was saved.
        query("playlist_rule_constraint", arrayOf("polarity", "facet", "display_value", "min_confidence", "weight", "required"), "playlist_id=?", arrayOf(playlistId.value), null, null, "polarity,facet,normalized_value").use { c ->
            while (c.moveToNext()) {
                val criterion = PlaylistTagCriterion(CatalogFacet.valueOf(c.getString(1)), c.getString(2), c.getDouble(3), c.getDouble(4), c.getInt(5) != 0)
                if (PlaylistRulePolarity.valueOf(c.getString(0)) == PlaylistRulePolarity.INCLUDE) include += criterion else exclude += criterion
            }
        }
        return DynamicPlaylistRule(base[0] as Int, include, exclude, (base[1] as Int) != 0, base[2] as Double, base[3] as Int)
    }

    private fun SQLiteDatabase.findTrackInDb(id: TrackId): Track? = query("track", TRACK_COLUMNS, "id=?", arrayOf(id.value), null, null, null, "1").use { c -> if (c.moveToFirst()) c.toTrack() else null }
    private fun SQLiteDatabase.findTrackByIdentity(key: String): Track? = query("track", TRACK_COLUMNS, "identity_key=?", arrayOf(key), null, null, null, "1").use { c -> if (c.moveToFirst()) c.toTrack() else null }
    private fun SQLiteDatabase.findPlaylistInDb(id: PlaylistId): Playlist? = query("playlist", PLAYLIST_COLUMNS, "id=?", arrayOf(id.value), null, null, null, "1").use { c -> if (c.moveToFirst()) readPlaylist(c) else null }
    /**
     * With a hash, a row matching either the hash or the URI counts; without one, only the URI is
     * compared. When several rows match, the single row returned is whichever the query yields
     * first.
     */
    private fun SQLiteDatabase.findAssetByShaOrUri(sha: String?, uri: String): TrackAsset? =
        query("track_asset", ASSET_COLUMNS, if (sha != null) "sha256=? OR uri=?" else "uri=?", if (sha != null) arrayOf(sha, uri) else arrayOf(uri), null, null, null, "1").use { c -> if (c.moveToFirst()) c.toAsset() else null }

    /**
     * The identity_key column is fetched but ignored here; identity is always derived from the
     * stored metadata.
     */
    private fun Cursor.toTrack(): Track {
        val artist = str("artist"); val title = str("title"); val duration = nullableInt("duration_seconds"); val id = TrackId(str("id"))
        return Track(id, CanonicalTrackIdentity.fromMetadata(artist, title, duration), artist, title, nullableStr("album"), duration, nullableStr("album_artist"), nullableInt("year"), nullableStr("genre"))
    }

    private fun Cursor.toAsset() = TrackAsset(
        TrackAssetId(str("id")), TrackId(str("track_id")), str("uri"), nullableStr("display_name"), nullableStr("relative_path"), nullableStr("mime_type"), nullableLong("size_bytes"),
        nullableLong("modified_epoch_seconds"), nullableStr("sha256"), nullableStr("codec"), nullableInt("bitrate_kbps"), AssetSourceKind.valueOf(str("source_kind"))
    )

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the query's
     * projection.
     */
    private fun Cursor.str(name: String) = getString(getColumnIndexOrThrow(name))
    private fun Cursor.int(name: String) = getInt(getColumnIndexOrThrow(name))
    /**
     * The isNull check matters because getInt and getLong return 0 for a NULL column, which would
     * hide missing values.
     */
    private fun Cursor.nullableStr(name: String): String? { val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getString(i) }
    private fun Cursor.nullableInt(name: String): Int? { val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getInt(i) }
    private fun Cursor.nullableLong(name: String): Long? { val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getLong(i) }
    /**
     * Strips accents, lowercases, collapses runs of whitespace and trims. For example, "  Música
     * Pop " becomes "musica pop".
     */
    private fun normalize(value: String) = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()

    companion object {
        // These projections must contain every column that toTrack, toAsset and readPlaylist read
        // by name, or the cursor helpers throw.
        private val TRACK_COLUMNS = arrayOf("id", "identity_key", "artist", "title", "album", "duration_seconds", "album_artist", "year", "genre")
        private val ASSET_COLUMNS = arrayOf("id", "track_id", "uri", "display_name", "relative_path", "mime_type", "size_bytes", "modified_epoch_seconds", "sha256", "codec", "bitrate_kbps", "source_kind")
        private val PLAYLIST_COLUMNS = arrayOf("id", "name", "original_prompt", "mode", "materialization_generation", "created_at_ms", "updated_at_ms")
    }
}
