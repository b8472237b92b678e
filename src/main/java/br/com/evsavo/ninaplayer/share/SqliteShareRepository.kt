/*
 * Stores share sessions, transfer jobs and staged playlist imports in SQLite through
 * NinaLibraryDbHelper. A transfer is upserted whole, then advanced by updateProgress and
 * finishTransfer, while pauseActiveForSession and recoverInterruptedReceives move in-flight rows
 * to PAUSED_SESSION, where findResumableReceive can find them again by content hash. Playlist
 * imports follow a set order: stagePlaylistImport records items with any local match the
 * reconciler finds, resolveImportedRemoteTrack fills in the rest, readyPlaylistImports returns
 * fully resolved playlists and markPlaylistImported retires them. Enum states are stored by name
 * and read back with valueOf.
 */
package br.com.evsavo.ninaplayer.share

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.share.ShareCatalogManifest
import br.com.evsavo.ninaplayer.core.share.SharePlaylistManifest
import br.com.evsavo.ninaplayer.core.share.ShareReconciler
import br.com.evsavo.ninaplayer.core.share.ShareSessionState
import br.com.evsavo.ninaplayer.core.share.ShareTransferDirection
import br.com.evsavo.ninaplayer.core.share.ShareTransferId
import br.com.evsavo.ninaplayer.core.share.ShareTransferJob
import br.com.evsavo.ninaplayer.core.share.ShareTransferState
import br.com.evsavo.ninaplayer.core.share.ShareTransport
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper

internal class SqliteShareRepository(context: Context) {
    /**
     * Each method fetches a readable or writable database from this helper per call instead of
     * keeping one.
     */
    private val helper = NinaLibraryDbHelper.get(context)

    /**
     * Moves every RECEIVE row that is REQUESTED, TRANSFERRING, VERIFYING or PUBLISHING to
     * PAUSED_SESSION. SEND rows are left as they are. Rows paused here are among those that
     * findResumableReceive can return.
     */
    fun recoverInterruptedReceives() {
        helper.writableDatabase.execSQL(
            "UPDATE share_transfer SET state=?, updated_at_ms=? WHERE direction=? AND state IN (?,?,?,?)",
            arrayOf<Any>(
                "PAUSED_SESSION",
                System.currentTimeMillis(),
                "RECEIVE",
                "REQUESTED",
                "TRANSFERRING",
                "VERIFYING",
                "PUBLISHING",
            ),
        )
    }

    // MARK: Session persistence

    fun upsertSession(session: PersistedShareSession) {
        // CONFLICT_REPLACE overwrites every column of a row with the same key, including
        // created_at_ms, so callers must pass the full session.
        helper.writableDatabase.insertWithOnConflict("share_session", null, ContentValues().apply {
            put("id", session.id)
            put("role", session.role.name)
            put("state", session.state.name)
            put("remote_alias", session.remoteAlias)
            put("transport", session.transport?.name)
            put("expires_at_ms", session.expiresAtMillis)
            put("created_at_ms", session.createdAtMillis)
            put("updated_at_ms", session.updatedAtMillis)
            put("last_error", session.lastError)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * A null transport leaves the stored transport unchanged. last_error is always written, so a
     * call without an error clears the previous one.
     */
    fun updateSessionState(id: String, state: ShareSessionState, transport: ShareTransport? = null, error: String? = null) {
        helper.writableDatabase.update("share_session", ContentValues().apply {
            put("state", state.name)
            transport?.let { put("transport", it.name) }
            put("last_error", error)
            put("updated_at_ms", System.currentTimeMillis())
        }, "id=?", arrayOf(id))
    }

    // MARK: Transfer persistence

    fun upsertTransfer(job: ShareTransferJob) {
        helper.writableDatabase.insertWithOnConflict("share_transfer", null, ContentValues().apply {
            put("id", job.id.value)
            put("session_id", job.sessionId)
            put("direction", job.direction.name)
            put("remote_track_id", job.remoteTrackId)
            put("identity_key", job.identityKey)
            put("display_name", job.displayName)
            put("mime_type", job.mimeType)
            // Lowercased on write because findResumableReceive lowercases its argument too, so a
            // hash in either case still matches.
            put("sha256", job.sha256.lowercase())
            put("total_bytes", job.totalBytes)
            put("transferred_bytes", job.transferredBytes)
            put("staging_path", job.stagingPath)
            put("published_uri", job.publishedUri)
            put("local_track_id", job.localTrackId?.value)
            put("state", job.state.name)
            put("last_error", job.lastError)
            put("created_at_ms", job.createdAtMillis)
            put("updated_at_ms", job.updatedAtMillis)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns at most the first row with this id, or null when none exists.
     */
    fun findTransfer(id: ShareTransferId): ShareTransferJob? = helper.readableDatabase.query(
        "share_transfer", TRANSFER_COLUMNS, "id=?", arrayOf(id.value), null, null, null, "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toTransfer() else null }

    /**
     * Picks the most recently updated RECEIVE with this hash that is paused, failed or only
     * requested. For example, paused rows updated at 1000 and 2000 yield the 2000 one. A row still
     * marked TRANSFERRING is not returned until one of the pause methods moves it.
     */
    fun findResumableReceive(sha256: String): ShareTransferJob? = helper.readableDatabase.query(
        "share_transfer", TRANSFER_COLUMNS,
        "direction=? AND sha256=? AND state IN (?,?,?)",
        arrayOf(
            "RECEIVE",
            sha256.lowercase(),
            "PAUSED_SESSION",
            "FAILED",
            "REQUESTED",
        ),
        null, null, "updated_at_ms DESC", "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toTransfer() else null }

    /**
     * Stores the absolute byte count rather than adding to it. Because the state defaults to
     * TRANSFERRING, a plain progress call also sets that state.
     */
    fun updateProgress(id: ShareTransferId, bytes: Long, state: ShareTransferState = ShareTransferState.TRANSFERRING) {
        helper.writableDatabase.update("share_transfer", ContentValues().apply {
            put("transferred_bytes", bytes)
            put("state", state.name)
            put("updated_at_ms", System.currentTimeMillis())
        }, "id=?", arrayOf(id.value))
    }

    /**
     * The URI and local track are written only when given, so earlier values survive. last_error
     * is always overwritten, so finishing without an error clears it.
     */
    fun finishTransfer(id: ShareTransferId, state: ShareTransferState, publishedUri: String? = null,
                       localTrackId: TrackId? = null, error: String? = null) {
        helper.writableDatabase.update("share_transfer", ContentValues().apply {
            put("state", state.name)
            publishedUri?.let { put("published_uri", it) }
            localTrackId?.let { put("local_track_id", it.value) }
            put("last_error", error)
            put("updated_at_ms", System.currentTimeMillis())
        }, "id=?", arrayOf(id.value))
    }

    /**
     * Affects both directions, but only REQUESTED and TRANSFERRING rows. VERIFYING and PUBLISHING
     * rows of the session keep their state, unlike in recoverInterruptedReceives.
     */
    fun pauseActiveForSession(sessionId: String) {
        helper.writableDatabase.execSQL(
            "UPDATE share_transfer SET state=?, updated_at_ms=? WHERE session_id=? AND state IN (?,?)",
            arrayOf<Any>(
                "PAUSED_SESSION", System.currentTimeMillis(), sessionId,
                "REQUESTED", "TRANSFERRING",
            ),
        )
    }

    // MARK: Playlist import staging (deferred closure)

    fun stagePlaylistImport(
        sessionId: String,
        playlist: SharePlaylistManifest,
        catalog: ShareCatalogManifest,
        local: LibrarySnapshot,
    ) {
        val db = helper.writableDatabase
        // The header replace, item delete and item inserts commit together. An exception, for
        // example from insertOrThrow, skips setTransactionSuccessful, and endTransaction then
        // rolls everything back.
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            // Restaging the same playlist replaces its header and resets it to WAITING_TRACKS,
            // even if it was READY before.
            db.insertWithOnConflict("share_playlist_import", null, ContentValues().apply {
                put("session_id", sessionId)
                put("remote_playlist_id", playlist.remotePlaylistId)
                put("remote_name", playlist.name)
                put("state", "WAITING_TRACKS")
                put("created_at_ms", now)
                put("updated_at_ms", now)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // Old items are removed first so a restaged playlist never mixes item lists.
            db.delete(
                "share_playlist_import_item", "session_id=? AND remote_playlist_id=?",
                arrayOf(sessionId, playlist.remotePlaylistId),
            )
            val trackByRemoteId = catalog.tracks.associateBy { it.remoteTrackId }
            // Tracks absent from the catalog are skipped, but position keeps the original index.
            // For ids a, b, c with b missing, a gets position 0 and c gets position 2.
            playlist.orderedRemoteTrackIds.forEachIndexed { index, remoteTrackId ->
                val manifest = trackByRemoteId[remoteTrackId] ?: return@forEachIndexed
                // When the reconciler finds no local match, resolved_local_track_id is stored as
                // NULL and the item stays unresolved.
                val decision = ShareReconciler.reconcileTrack(local, manifest)
                db.insertOrThrow("share_playlist_import_item", null, ContentValues().apply {
                    put("session_id", sessionId)
                    put("remote_playlist_id", playlist.remotePlaylistId)
                    put("remote_track_id", remoteTrackId)
                    put("identity_key", manifest.identityKey)
                    put("position", index)
                    put("resolved_local_track_id", decision.localTrackId?.value)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Resolves this remote track in every staged playlist of the session, not just one.
     */
    fun resolveImportedRemoteTrack(sessionId: String, remoteTrackId: String, localTrackId: TrackId) {
        helper.writableDatabase.update("share_playlist_import_item", ContentValues().apply {
            put("resolved_local_track_id", localTrackId.value)
        }, "session_id=? AND remote_track_id=?", arrayOf(sessionId, remoteTrackId))
    }

    /**
     * Only WAITING_TRACKS imports are checked, oldest first by created_at_ms. Each result pairs a
     * manifest built from the staged rows with local track ids in position order.
     */
    fun readyPlaylistImports(sessionId: String): List<Pair<SharePlaylistManifest, List<TrackId>>> {
        val db = helper.readableDatabase
        val imports = db.query(
            "share_playlist_import", arrayOf("remote_playlist_id", "remote_name"),
            "session_id=? AND state=?", arrayOf(sessionId, "WAITING_TRACKS"),
            null, null, "created_at_ms",
        ).use { cursor -> buildList {
            while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1))
        } }
        // mapNotNull drops each playlist that is still waiting on at least one track.
        return imports.mapNotNull { (remoteId, name) ->
            val rows = db.query(
                "share_playlist_import_item",
                arrayOf("remote_track_id", "resolved_local_track_id", "position"),
                "session_id=? AND remote_playlist_id=?", arrayOf(sessionId, remoteId),
                null, null, "position",
            ).use { cursor -> buildList {
                while (cursor.moveToNext()) add(
                    Triple(
                        cursor.getString(0),
                        if (cursor.isNull(1)) null else TrackId(cursor.getString(1)),
                        cursor.getInt(2),
                    ),
                )
            } }
            // A playlist is ready only when it has items and every one of them resolved.
            if (rows.isEmpty() || rows.any { it.second == null }) return@mapNotNull null
            // The rebuilt manifest lists only the staged remote ids, so tracks skipped at staging
            // are not included.
            val remote = SharePlaylistManifest(remoteId, name, rows.map { (id, _, _) -> id })
            // requireNotNull cannot fail here because rows with a null id were rejected just
            // above.
            remote to rows.sortedBy { it.third }.map { requireNotNull(it.second) }
        }
    }

    fun markPlaylistImported(sessionId: String, remotePlaylistId: String, localPlaylistId: PlaylistId) {
        helper.writableDatabase.update("share_playlist_import", ContentValues().apply {
            // Setting READY removes the import from readyPlaylistImports, which only looks at
            // WAITING_TRACKS.
            put("state", "READY"); put("local_playlist_id", localPlaylistId.value); put("updated_at_ms", System.currentTimeMillis())
        }, "session_id=? AND remote_playlist_id=?", arrayOf(sessionId, remotePlaylistId))
    }

    fun pruneExpiredSessions(nowMillis: Long): Int {
        // Marks as EXPIRED each session whose expiry is before nowMillis, unless it is already
        // CLOSED, EXPIRED or FAILED.
        helper.writableDatabase.execSQL(
            "UPDATE share_session SET state=?, updated_at_ms=? WHERE expires_at_ms<? AND state NOT IN (?,?,?)",
            arrayOf<Any>(
                "EXPIRED", nowMillis, nowMillis,
                "CLOSED", "EXPIRED", "FAILED",
            ),
        )
        // Expired or closed sessions are deleted a week after they expire.
        return helper.writableDatabase.delete(
            "share_session", "expires_at_ms<? AND state IN (?,?)",
            arrayOf((nowMillis - 7 * 24 * 60 * 60 * 1000L).toString(), "EXPIRED", "CLOSED"),
        )
    }

    /**
     * Columns are found by name, so their order in the query does not matter, but each one must be
     * present. valueOf throws IllegalArgumentException for a stored name that matches no enum
     * constant.
     */
    private fun Cursor.toTransfer(): ShareTransferJob = ShareTransferJob(
        id = ShareTransferId(string("id")),
        sessionId = string("session_id"),
        direction = ShareTransferDirection.valueOf(string("direction")),
        remoteTrackId = string("remote_track_id"),
        identityKey = string("identity_key"),
        displayName = string("display_name"),
        mimeType = string("mime_type"),
        sha256 = string("sha256"),
        totalBytes = long("total_bytes"),
        transferredBytes = long("transferred_bytes"),
        stagingPath = nullableString("staging_path"),
        publishedUri = nullableString("published_uri"),
        localTrackId = nullableString("local_track_id")?.let(::TrackId),
        state = ShareTransferState.valueOf(string("state")),
        lastError = nullableString("last_error"),
        createdAtMillis = long("created_at_ms"),
        updatedAtMillis = long("updated_at_ms"),
    )

    private fun Cursor.long(name: String): Long = getLong(getColumnIndexOrThrow(name))
    private fun Cursor.string(name: String): String = getString(getColumnIndexOrThrow(name))
    /**
     * Checks for SQL NULL before reading, so absent optional columns map to Kotlin null.
     */
    private fun Cursor.nullableString(name: String): String? =
        getColumnIndexOrThrow(name).let { index -> if (isNull(index)) null else getString(index) }

    private companion object {
        /**
         * Every column that toTransfer reads must appear here, or getColumnIndexOrThrow fails for
         * the missing one.
         */
        val TRANSFER_COLUMNS = arrayOf(
            "id", "session_id", "direction", "remote_track_id", "identity_key", "display_name",
            "mime_type", "sha256", "total_bytes", "transferred_bytes", "staging_path", "published_uri",
            "local_track_id", "state", "last_error", "created_at_ms", "updated_at_ms",
        )
    }
}
