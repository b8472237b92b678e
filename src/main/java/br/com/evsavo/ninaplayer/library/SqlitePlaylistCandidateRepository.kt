/*
 * Keeps playlist candidates in the SQLite table playlist_candidate and moves each one through its
 * states. Runnable rows (NEEDS_RESOLUTION or RETRY) are leased to a worker as RESOLVING. The lease
 * ends in DOWNLOAD_QUEUED, NEEDS_REVIEW or RETRY, and the row becomes READY when its download
 * finishes. REMOVED works as a tombstone that is kept in the table. Workers first lease one row
 * through claimNext or claimNextForPlaylist, then call a finishing method, which succeeds only
 * while the same owner still holds the RESOLVING lease; expired leases are turned back into RETRY
 * before each claim. markReadyByDownload and remove also edit playlist_track, so a playlist's
 * tracks follow its candidates, and those two run inside a transaction together with upsert and
 * the claim.
 */
package br.com.evsavo.ninaplayer.library

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import br.com.evsavo.ninaplayer.core.library.PlaylistCandidate
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidateId
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidateRepository
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidateState
import br.com.evsavo.ninaplayer.core.library.PlaylistEntryOrigin
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.TrackId

/**
 * SQLite-backed store of playlist candidates and their resolution leases.
 */
class SqlitePlaylistCandidateRepository(
    context: Context,
) : PlaylistCandidateRepository {
    /**
     * Shared database helper; reads use its readable database and every write uses its writable
     * one.
     */
    private val helper = NinaLibraryDbHelper.get(context)

    /**
     * Returns null when no row has this id.
     */
    override fun get(id: PlaylistCandidateId): PlaylistCandidate? =
        findById(helper.readableDatabase, id.value)

    /**
     * Rows with a desired position come first in ascending order, then rows without one, with ties
     * broken by creation time. Example: positions 2, null, 0 come back as 0, 2, null.
     */
    override fun candidates(playlistId: PlaylistId): List<PlaylistCandidate> =
        helper.readableDatabase.query(
            "playlist_candidate",
            COLUMNS,
            "playlist_id=?",
            arrayOf(playlistId.value),
            null,
            null,
            "CASE WHEN desired_position IS NULL THEN 1 ELSE 0 END, desired_position, created_at_ms",
        ).use { buildList { while (it.moveToNext()) add(it.toCandidate()) } }

    /**
     * Covers every playlist and skips REMOVED tombstones, newest update first.
     */
    fun activeCandidates(): List<PlaylistCandidate> =
        helper.readableDatabase.query(
            "playlist_candidate",
            COLUMNS,
            "state != ?",
            arrayOf(PlaylistCandidateState.REMOVED.name),
            null,
            null,
            "updated_at_ms DESC",
        ).use { buildList { while (it.moveToNext()) add(it.toCandidate()) } }

    /**
     * Moves only this playlist's DEFERRED rows to NEEDS_RESOLUTION, which lets the claim methods
     * pick them up; rows in other states are untouched. Returns the number of rows changed.
     */
    fun activateDeferred(playlistId: PlaylistId, nowMillis: Long): Int {
        val values = ContentValues().apply {
            put("state", PlaylistCandidateState.NEEDS_RESOLUTION.name)
            put("updated_at_ms", nowMillis)
        }
        return helper.writableDatabase.update(
            "playlist_candidate",
            values,
            "playlist_id=? AND state=?",
            arrayOf(playlistId.value, PlaylistCandidateState.DEFERRED.name),
        )
    }

    /**
     * Matching is by the playlist id plus identityHint.stableKey, not by candidate id. The lookup
     * and the write share one transaction, so they see the same row.
     */
    override fun upsert(candidate: PlaylistCandidate): PlaylistCandidate {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val existing = findByIdentity(
                db,
                candidate.playlistId.value,
                candidate.identityHint.stableKey,
            )
            if (existing != null) {
                // A removed candidate is returned as stored and is not revived here; only
                // reactivate clears the tombstone.
                if (existing.state == PlaylistCandidateState.REMOVED) {
                    db.setTransactionSuccessful()
                    return existing
                }
                // Only reason, desired position and update time are merged. State, lease and
                // resolution columns keep their stored values, and a null reason or position in
                // the incoming candidate keeps the stored one. The result carries the existing
                // row's id.
                val values = ContentValues().apply {
                    put("reason", candidate.reason ?: existing.reason)
                    candidate.desiredPosition?.let { put("desired_position", it) }
                    put("updated_at_ms", candidate.updatedAtEpochMillis)
                }
                db.update("playlist_candidate", values, "id=?", arrayOf(existing.id.value))
                db.setTransactionSuccessful()
                return requireNotNull(findById(db, existing.id.value))
            }
            // New rows are written exactly as given by toValues, and the passed candidate is
            // returned unchanged. If insertOrThrow throws, the transaction ends without success
            // and rolls back.
            db.insertOrThrow("playlist_candidate", null, candidate.toValues())
            db.setTransactionSuccessful()
            return candidate
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns null for an unknown id and returns the row unchanged when it is not REMOVED.
     * Otherwise it resets the row to a fresh NEEDS_RESOLUTION with its resolution, lease and error
     * cleared and attempt_count set to 0.
     */
    override fun reactivate(id: PlaylistCandidateId, nowMillis: Long): PlaylistCandidate? {
        val db = helper.writableDatabase
        val existing = findById(db, id.value) ?: return null
        if (existing.state != PlaylistCandidateState.REMOVED) return existing
        val values = ContentValues().apply {
            put("state", PlaylistCandidateState.NEEDS_RESOLUTION.name)
            putNull("source_url")
            putNull("extractor_id")
            putNull("download_job_id")
            putNull("resolved_track_id")
            putNull("next_attempt_at_ms")
            putNull("lease_owner")
            putNull("lease_until_ms")
            putNull("last_error")
            put("attempt_count", 0)
            put("updated_at_ms", nowMillis)
        }
        // REMOVED is repeated in the WHERE clause, so a row whose state changed after the read is
        // left alone. The returned value is re-read from the table either way.
        db.update(
            "playlist_candidate",
            values,
            "id=? AND state=?",
            arrayOf(id.value, PlaylistCandidateState.REMOVED.name),
        )
        return findById(db, id.value)
    }

    override fun claimNext(
        owner: String,
        nowMillis: Long,
        leaseMillis: Long,
    ): PlaylistCandidate? = claimNextInternal(owner, nowMillis, leaseMillis, playlistId = null)

    fun claimNextForPlaylist(
        playlistId: PlaylistId,
        owner: String,
        nowMillis: Long,
        leaseMillis: Long,
    ): PlaylistCandidate? = claimNextInternal(owner, nowMillis, leaseMillis, playlistId)

    /**
     * Recovers expired leases, picks the oldest runnable row and flips it to RESOLVING with a
     * lease, all in one transaction. A null playlistId means any playlist.
     */
    private fun claimNextInternal(
        owner: String,
        nowMillis: Long,
        leaseMillis: Long,
        playlistId: PlaylistId?,
    ): PlaylistCandidate? {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Recovery runs before the select, so leases that ran out become RETRY with
            // next_attempt_at_ms equal to now and can be claimed in this same call.
            recoverExpiredLeasesInDb(db, nowMillis)
            val selection = buildString {
                // A row is runnable when it is NEEDS_RESOLUTION or RETRY and its next attempt time
                // is unset or not in the future. Example with now at 1000: a RETRY row due at 1000
                // qualifies, one due at 1001 does not.
                append("state IN (?,?) AND (next_attempt_at_ms IS NULL OR next_attempt_at_ms<=?)")
                if (playlistId != null) append(" AND playlist_id=?")
            }
            // Arguments must follow the placeholder order above; the playlist id goes last, and
            // only when its clause was appended.
            val args = buildList {
                add(PlaylistCandidateState.NEEDS_RESOLUTION.name)
                add(PlaylistCandidateState.RETRY.name)
                add(nowMillis.toString())
                if (playlistId != null) add(playlistId.value)
            }.toTypedArray()
            // The row updated longest ago goes first, with id breaking ties so the choice is
            // deterministic; only one row is fetched.
            val next = db.query(
                "playlist_candidate",
                COLUMNS,
                selection,
                args,
                null,
                null,
                "updated_at_ms,id",
                "1",
            ).use { if (it.moveToFirst()) it.toCandidate() else null }
            // The transaction is still marked successful, so lease recovery done above is
            // committed even when there is nothing to claim.
            if (next == null) {
                db.setTransactionSuccessful()
                return null
            }
            // The lease ends at now plus leaseMillis. Example: now 1000 and lease 30000 give
            // 31000, after which lease recovery can take the row back.
            val values = ContentValues().apply {
                put("state", PlaylistCandidateState.RESOLVING.name)
                put("lease_owner", owner)
                put("lease_until_ms", nowMillis + leaseMillis)
                put("updated_at_ms", nowMillis)
            }
            // The state is checked again, so a row that stopped being runnable changes 0 rows and
            // the claim returns null instead of taking it.
            val updated = db.update(
                "playlist_candidate",
                values,
                "id=? AND state IN (?,?)",
                arrayOf(
                    next.id.value,
                    PlaylistCandidateState.NEEDS_RESOLUTION.name,
                    PlaylistCandidateState.RETRY.name,
                ),
            )
            if (updated != 1) {
                db.setTransactionSuccessful()
                return null
            }
            db.setTransactionSuccessful()
            return findById(db, next.id.value)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Needs no lease: it moves a NEEDS_RESOLUTION or RETRY row straight to DOWNLOAD_QUEUED and
     * leaves attempt_count as it is. Returns null when the id is unknown or the state does not
     * match.
     */
    fun markDirectDownloadQueued(
        id: PlaylistCandidateId,
        sourceUrl: String,
        extractorId: String?,
        downloadJobId: String,
        nowMillis: Long,
    ): PlaylistCandidate? {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("state", PlaylistCandidateState.DOWNLOAD_QUEUED.name)
            put("source_url", sourceUrl)
            put("extractor_id", extractorId)
            put("download_job_id", downloadJobId)
            putNull("next_attempt_at_ms")
            putNull("lease_owner")
            putNull("lease_until_ms")
            putNull("last_error")
            put("updated_at_ms", nowMillis)
        }
        val updated = db.update(
            "playlist_candidate",
            values,
            "id=? AND state IN (?,?)",
            arrayOf(id.value, PlaylistCandidateState.NEEDS_RESOLUTION.name, PlaylistCandidateState.RETRY.name),
        )
        return if (updated == 1) findById(db, id.value) else null
    }

    /**
     * Same lease-free path, but it schedules a retry: the download job is cleared, the error is
     * cut to 500 characters and attempt_count is not incremented. Returns null when the state does
     * not match.
     */
    override fun markDirectRetry(
        id: PlaylistCandidateId,
        sourceUrl: String?,
        extractorId: String?,
        nextAttemptAtMillis: Long,
        error: String,
        nowMillis: Long,
    ): PlaylistCandidate? {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("state", PlaylistCandidateState.RETRY.name)
            put("source_url", sourceUrl)
            put("extractor_id", extractorId)
            putNull("download_job_id")
            put("next_attempt_at_ms", nextAttemptAtMillis)
            putNull("lease_owner")
            putNull("lease_until_ms")
            put("last_error", error.take(500))
            put("updated_at_ms", nowMillis)
        }
        val updated = db.update(
            "playlist_candidate",
            values,
            "id=? AND state IN (?,?)",
            arrayOf(id.value, PlaylistCandidateState.NEEDS_RESOLUTION.name, PlaylistCandidateState.RETRY.name),
        )
        return if (updated == 1) findById(db, id.value) else null
    }

    /**
     * Leased path through finishOwned; it throws IllegalStateException if this owner no longer
     * holds the RESOLVING lease.
     */
    override fun markDownloadQueued(
        id: PlaylistCandidateId,
        owner: String,
        sourceUrl: String,
        extractorId: String,
        downloadJobId: String,
        nowMillis: Long,
    ): PlaylistCandidate = finishOwned(id, owner, PlaylistCandidateState.DOWNLOAD_QUEUED, nowMillis) {
        it.put("source_url", sourceUrl)
        it.put("extractor_id", extractorId)
        it.put("download_job_id", downloadJobId)
        it.putNull("next_attempt_at_ms")
        it.putNull("last_error")
    }

    /**
     * No next attempt is set, so the claim methods will not pick this row again until something
     * else changes its state.
     */
    override fun markNeedsReview(
        id: PlaylistCandidateId,
        owner: String,
        error: String,
        nowMillis: Long,
    ): PlaylistCandidate = finishOwned(id, owner, PlaylistCandidateState.NEEDS_REVIEW, nowMillis) {
        it.put("last_error", error.take(500))
        it.putNull("next_attempt_at_ms")
    }

    /**
     * Uses a compiled statement so that attempt_count is incremented inside SQL (attempt_count+1),
     * which ContentValues cannot express. Succeeds only from RESOLVING held by this owner;
     * otherwise check throws.
     */
    override fun retry(
        id: PlaylistCandidateId,
        owner: String,
        nextAttemptAtMillis: Long,
        error: String,
        nowMillis: Long,
    ): PlaylistCandidate {
        val db = helper.writableDatabase
        val statement = db.compileStatement(
            "UPDATE playlist_candidate SET state=?, attempt_count=attempt_count+1, " +
                "next_attempt_at_ms=?, lease_owner=NULL, lease_until_ms=NULL, last_error=?, " +
                "updated_at_ms=? WHERE id=? AND state=? AND lease_owner=?",
        )
        // Bind indexes start at 1 and must follow the placeholder order: state, next attempt,
        // error, now, id, expected state, owner.
        statement.bindString(1, PlaylistCandidateState.RETRY.name)
        statement.bindLong(2, nextAttemptAtMillis)
        statement.bindString(3, error.take(500))
        statement.bindLong(4, nowMillis)
        statement.bindString(5, id.value)
        statement.bindString(6, PlaylistCandidateState.RESOLVING.name)
        statement.bindString(7, owner)
        // use closes the compiled statement once the update has run.
        check(statement.use { it.executeUpdateDelete() } == 1) {
            // The update only applies while this owner still holds the RESOLVING lease.
            "Playlist candidate lease lost for ${id.value}"
        }
        return requireNotNull(findById(db, id.value))
    }

    /**
     * Finds the candidate by download job id and returns null if none has it. The candidate update
     * and the playlist_track insert share a transaction, so both commit or neither does.
     */
    override fun markReadyByDownload(
        downloadJobId: String,
        trackId: TrackId,
        nowMillis: Long,
    ): PlaylistCandidate? {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val candidate = findByDownload(db, downloadJobId) ?: run {
                db.setTransactionSuccessful()
                return null
            }
            // A download that finishes after removal leaves the row removed and does not add the
            // track.
            if (candidate.state == PlaylistCandidateState.REMOVED) {
                db.setTransactionSuccessful()
                return candidate
            }
            val values = ContentValues().apply {
                put("state", PlaylistCandidateState.READY.name)
                put("resolved_track_id", trackId.value)
                putNull("lease_owner")
                putNull("lease_until_ms")
                putNull("next_attempt_at_ms")
                putNull("last_error")
                put("updated_at_ms", nowMillis)
            }
            // Unlike the leased finishing methods, there is no state condition here: any
            // non-removed candidate holding this job id becomes READY.
            db.update("playlist_candidate", values, "id=?", arrayOf(candidate.id.value))
            attachToPlaylistIfMissing(db, candidate.playlistId.value, trackId.value)
            db.setTransactionSuccessful()
            return findById(db, candidate.id.value)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Soft delete: the row stays with state REMOVED, which makes upsert ignore this identity and
     * markReadyByDownload skip it. Source and resolved-track columns are kept. Returns null for an
     * unknown id.
     */
    override fun remove(id: PlaylistCandidateId, nowMillis: Long): PlaylistCandidate? {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val candidate = findById(db, id.value) ?: run {
                db.setTransactionSuccessful()
                return null
            }
            val values = ContentValues().apply {
                put("state", PlaylistCandidateState.REMOVED.name)
                putNull("lease_owner")
                putNull("lease_until_ms")
                putNull("next_attempt_at_ms")
                put("updated_at_ms", nowMillis)
            }
            db.update("playlist_candidate", values, "id=?", arrayOf(id.value))
            // The resolved track is deleted from the playlist only when its entry's origin is
            // DISCOVERED_REMOTE; entries with any other origin stay. Positions are then renumbered
            // so no gap is left.
            candidate.resolvedTrackId?.let { trackId ->
                db.delete(
                    "playlist_track",
                    "playlist_id=? AND track_id=? AND origin=?",
                    arrayOf(candidate.playlistId.value, trackId.value, PlaylistEntryOrigin.DISCOVERED_REMOTE.name),
                )
                normalizePositions(db, candidate.playlistId.value)
            }
            db.setTransactionSuccessful()
            return findById(db, id.value)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The lookup runs outside any transaction, and remove then re-reads the row in its own
     * transaction. Returns null when no candidate has the job id.
     */
    fun removeByDownload(
        downloadJobId: String,
        nowMillis: Long,
    ): PlaylistCandidate? {
        val candidate = findByDownload(helper.readableDatabase, downloadJobId)
            ?: return null
        return remove(candidate.id, nowMillis)
    }

    /**
     * Public form of lease recovery, run without a surrounding transaction; returns the number of
     * rows moved to RETRY.
     */
    override fun recoverExpiredLeases(nowMillis: Long): Int =
        recoverExpiredLeasesInDb(helper.writableDatabase, nowMillis)

    /**
     * Uses the same predicate as the claim query but does not recover leases first, so rows whose
     * lease has expired are not counted until recovery runs.
     */
    override fun runnableCount(nowMillis: Long): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM playlist_candidate " +
                "WHERE state IN (?,?) AND (next_attempt_at_ms IS NULL OR next_attempt_at_ms<=?)",
            arrayOf(
                PlaylistCandidateState.NEEDS_RESOLUTION.name,
                PlaylistCandidateState.RETRY.name,
                nowMillis.toString(),
            ),
        ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    /**
     * Counts RESOLVING along with the runnable states; DEFERRED, DOWNLOAD_QUEUED and later states
     * are left out.
     */
    override fun pendingResolutionCount(): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM playlist_candidate WHERE state IN (?,?,?)",
            arrayOf(
                PlaylistCandidateState.NEEDS_RESOLUTION.name,
                PlaylistCandidateState.RETRY.name,
                PlaylistCandidateState.RESOLVING.name,
            ),
        ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    fun pendingResolutionCount(playlistId: PlaylistId): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM playlist_candidate " +
                "WHERE playlist_id=? AND state IN (?,?,?)",
            arrayOf(
                playlistId.value,
                PlaylistCandidateState.NEEDS_RESOLUTION.name,
                PlaylistCandidateState.RETRY.name,
                PlaylistCandidateState.RESOLVING.name,
            ),
        ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    /**
     * Common end of a leased resolution: it sets the new state, clears the lease and lets extra
     * add columns. extra runs after the base values, so it could overwrite them. The update
     * matches only while the row is still RESOLVING under this owner; 0 rows, for example after
     * the lease expired and was recovered, makes check throw.
     */
    private fun finishOwned(
        id: PlaylistCandidateId,
        owner: String,
        state: PlaylistCandidateState,
        nowMillis: Long,
        extra: (ContentValues) -> Unit,
    ): PlaylistCandidate {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("state", state.name)
            putNull("lease_owner")
            putNull("lease_until_ms")
            put("updated_at_ms", nowMillis)
        }
        extra(values)
        val updated = db.update(
            "playlist_candidate",
            values,
            "id=? AND state=? AND lease_owner=?",
            arrayOf(id.value, PlaylistCandidateState.RESOLVING.name, owner),
        )
        check(updated == 1) { "Playlist candidate lease lost for ${id.value}" }
        return requireNotNull(findById(db, id.value))
    }

    /**
     * Puts RESOLVING rows whose lease ended strictly before now back to RETRY and makes them due
     * at once. attempt_count is not incremented. Example: a lease ending at 31000 is kept at now
     * 31000 and recovered at 31001; rows with a null lease end are never recovered.
     */
    private fun recoverExpiredLeasesInDb(db: SQLiteDatabase, nowMillis: Long): Int {
        val values = ContentValues().apply {
            put("state", PlaylistCandidateState.RETRY.name)
            put("next_attempt_at_ms", nowMillis)
            putNull("lease_owner")
            putNull("lease_until_ms")
            // A fixed message replaces any earlier error text.
            put("last_error", "Resolução interrompida; retomada automática")
            put("updated_at_ms", nowMillis)
        }
        return db.update(
            "playlist_candidate",
            values,
            "state=? AND lease_until_ms IS NOT NULL AND lease_until_ms<?",
            arrayOf(
                PlaylistCandidateState.RESOLVING.name,
                nowMillis.toString(),
            ),
        )
    }

    /**
     * Does nothing when the track is already in the playlist, whatever that entry's origin.
     */
    private fun attachToPlaylistIfMissing(
        db: SQLiteDatabase,
        playlistId: String,
        trackId: String,
    ) {
        val alreadyPresent = db.query(
            "playlist_track",
            arrayOf("track_id"),
            "playlist_id=? AND track_id=?",
            arrayOf(playlistId, trackId),
            null,
            null,
            null,
            "1",
        ).use { it.moveToFirst() }
        if (alreadyPresent) return

        // Appends after the highest position; COALESCE turns an empty playlist into -1 + 1 = 0.
        // Example: positions 0 to 4 give 5.
        val position = db.rawQuery(
            "SELECT COALESCE(MAX(position), -1) + 1 FROM playlist_track WHERE playlist_id=?",
            arrayOf(playlistId),
        ).use { it.moveToFirst(); it.getInt(0) }
        // A missing playlist row counts as STATIC, and valueOf throws for a stored mode it does
        // not know.
        val mode = db.query("playlist", arrayOf("mode"), "id=?", arrayOf(playlistId), null, null, null, "1")
            .use { cursor -> if (cursor.moveToFirst()) PlaylistMode.valueOf(cursor.getString(0)) else PlaylistMode.STATIC }
        // Dynamic playlists get DYNAMIC_LOCAL entries, which remove does not delete, so on those
        // playlists the track stays after its candidate is removed.
        val origin = if (mode == PlaylistMode.DYNAMIC) {
            PlaylistEntryOrigin.DYNAMIC_LOCAL
        } else {
            PlaylistEntryOrigin.DISCOVERED_REMOTE
        }
        db.insertOrThrow(
            "playlist_track",
            null,
            ContentValues().apply {
                put("playlist_id", playlistId)
                put("track_id", trackId)
                put("position", position)
                put("origin", origin.name)
            },
        )
        // The playlist's update time comes from the system clock, not from the caller's nowMillis.
        db.execSQL("UPDATE playlist SET updated_at_ms=? WHERE id=?", arrayOf(System.currentTimeMillis(), playlistId))
    }

    /**
     * Renumbers a playlist's entries to 0..n-1 in their current order by deleting them and
     * inserting them again. Example: positions 0, 2, 5 become 0, 1, 2. Only playlist_id, track_id,
     * position and origin are written back. It runs inside remove's transaction, so the delete and
     * the inserts commit together.
     */
    private fun normalizePositions(db: SQLiteDatabase, playlistId: String) {
        val rows = db.query(
            "playlist_track",
            arrayOf("track_id", "origin"),
            "playlist_id=?",
            arrayOf(playlistId),
            null,
            null,
            "position",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }
        db.delete("playlist_track", "playlist_id=?", arrayOf(playlistId))
        rows.forEachIndexed { index, (trackId, origin) ->
            db.insertOrThrow(
                "playlist_track",
                null,
                ContentValues().apply {
                    put("playlist_id", playlistId)
                    put("track_id", trackId)
                    put("position", index)
                    put("origin", origin)
                },
            )
        }
    }

    private fun findById(db: SQLiteDatabase, id: String): PlaylistCandidate? =
        db.query("playlist_candidate", COLUMNS, "id=?", arrayOf(id), null, null, null, "1")
            .use { if (it.moveToFirst()) it.toCandidate() else null }

    /**
     * Returns the first row with this playlist and identity key, or null.
     */
    private fun findByIdentity(
        db: SQLiteDatabase,
        playlistId: String,
        identity: String,
    ): PlaylistCandidate? =
        db.query(
            "playlist_candidate",
            COLUMNS,
            "playlist_id=? AND identity_hint=?",
            arrayOf(playlistId, identity),
            null,
            null,
            null,
            "1",
        ).use { if (it.moveToFirst()) it.toCandidate() else null }

    /**
     * Returns the first row carrying this job id, with no ordering, or null.
     */
    private fun findByDownload(db: SQLiteDatabase, downloadJobId: String): PlaylistCandidate? =
        db.query(
            "playlist_candidate",
            COLUMNS,
            "download_job_id=?",
            arrayOf(downloadJobId),
            null,
            null,
            null,
            "1",
        ).use { if (it.moveToFirst()) it.toCandidate() else null }

    /**
     * Null position and lease or attempt times are left out of the insert, so those columns take
     * the table's default. Other nullable values are written as NULL.
     */
    private fun PlaylistCandidate.toValues(): ContentValues =
        ContentValues().apply {
            put("id", id.value)
            put("playlist_id", playlistId.value)
            put("identity_hint", identityHint.stableKey)
            put("artist", artist)
            put("title", title)
            put("reason", reason)
            desiredPosition?.let { put("desired_position", it) }
            put("state", state.name)
            put("source_url", sourceUrl)
            put("extractor_id", extractorId)
            put("download_job_id", downloadJobId)
            put("resolved_track_id", resolvedTrackId?.value)
            put("attempt_count", attemptCount)
            nextAttemptAtEpochMillis?.let { put("next_attempt_at_ms", it) }
            put("lease_owner", leaseOwner)
            leaseUntilEpochMillis?.let { put("lease_until_ms", it) }
            put("last_error", lastError)
            put("created_at_ms", createdAtEpochMillis)
            put("updated_at_ms", updatedAtEpochMillis)
        }

    /**
     * Columns are looked up by name, so the order of COLUMNS does not matter here. valueOf throws
     * on a stored state it does not know.
     */
    private fun Cursor.toCandidate() = PlaylistCandidate(
        id = PlaylistCandidateId(readString("id")),
        playlistId = PlaylistId(readString("playlist_id")),
        artist = readString("artist"),
        title = readString("title"),
        reason = readNullableString("reason"),
        desiredPosition = readNullableInt("desired_position"),
        state = PlaylistCandidateState.valueOf(readString("state")),
        sourceUrl = readNullableString("source_url"),
        extractorId = readNullableString("extractor_id"),
        downloadJobId = readNullableString("download_job_id"),
        resolvedTrackId = readNullableString("resolved_track_id")?.let(::TrackId),
        attemptCount = readInt("attempt_count"),
        nextAttemptAtEpochMillis = readNullableLong("next_attempt_at_ms"),
        leaseOwner = readNullableString("lease_owner"),
        leaseUntilEpochMillis = readNullableLong("lease_until_ms"),
        lastError = readNullableString("last_error"),
        createdAtEpochMillis = readLong("created_at_ms"),
        updatedAtEpochMillis = readLong("updated_at_ms"),
    )

    private fun Cursor.readString(name: String): String = getString(getColumnIndexOrThrow(name))
    private fun Cursor.readInt(name: String): Int = getInt(getColumnIndexOrThrow(name))
    private fun Cursor.readLong(name: String): Long = getLong(getColumnIndexOrThrow(name))
    /**
     * Checks isNull first because getInt, getLong and getString cannot tell a NULL apart from a
     * stored value.
     */
    private fun Cursor.readNullableString(name: String): String? {
        val index = getColumnIndexOrThrow(name)
        return if (isNull(index)) null else getString(index)
    }
    private fun Cursor.readNullableInt(name: String): Int? {
        val index = getColumnIndexOrThrow(name)
        return if (isNull(index)) null else getInt(index)
    }
    private fun Cursor.readNullableLong(name: String): Long? {
        val index = getColumnIndexOrThrow(name)
        return if (isNull(index)) null else getLong(index)
    }

    companion object {
        /**
         * Projection used by every candidate query; it must include each column toCandidate reads,
         * or getColumnIndexOrThrow throws.
         */
        private val COLUMNS = arrayOf(
            "id",
            "playlist_id",
            "identity_hint",
            "artist",
            "title",
            "reason",
            "desired_position",
            "state",
            "source_url",
            "extractor_id",
            "download_job_id",
            "resolved_track_id",
            "attempt_count",
            "next_attempt_at_ms",
            "lease_owner",
            "lease_until_ms",
            "last_error",
            "created_at_ms",
            "updated_at_ms",
        )
    }
}
