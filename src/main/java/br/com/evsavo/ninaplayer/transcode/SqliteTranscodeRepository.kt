/*
 * Stores transcode jobs as rows of the transcode_job table through the shared NinaLibraryDbHelper,
 * with toValues and toJob mapping a job to and from its columns. A job enters through enqueue and
 * later changes state through transition, which checks TranscodeStateMachine inside a transaction
 * before it writes. Workers coordinate through a lease: claimLease takes it when it is free,
 * expired or already held by the same owner, and renewLease and releaseLease act only for the
 * current owner. recoverInterrupted sends TRANSCODING or PUBLISHING jobs with no live lease back
 * to QUEUED, and listRecoverable returns queued, in-progress and failed jobs, oldest first.
 */
package br.com.evsavo.ninaplayer.transcode

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.transcode.Mp3OutputProfile
import br.com.evsavo.ninaplayer.core.transcode.PublishDestinationKind
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJob
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobId
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState
import br.com.evsavo.ninaplayer.core.transcode.TranscodeStateMachine
import br.com.evsavo.ninaplayer.core.transcode.TranscodeTrackMetadata
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper

class SqliteTranscodeRepository(context: Context) {
    private val helper = NinaLibraryDbHelper.get(context)

    /**
     * A conflicting insert is silently skipped, so enqueueing the same download twice returns the
     * row already stored, not the job passed in.
     */
    fun enqueue(job: TranscodeJob): TranscodeJob {
        helper.writableDatabase.insertWithOnConflict(
            "transcode_job",
            null,
            job.toValues(),
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // Looks the job up by download id rather than job id, so it throws only when no row exists
        // for that download after the insert attempt.
        return checkNotNull(getByDownload(job.downloadJobId)) {
            "Unable to persist transcode job ${job.id.value}"
        }
    }

    fun get(id: TranscodeJobId): TranscodeJob? = helper.readableDatabase.query(
        "transcode_job",
        null,
        "id = ?",
        arrayOf(id.value),
        null,
        null,
        null,
        "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toJob() else null }

    fun getByDownload(downloadJobId: DownloadJobId): TranscodeJob? = helper.readableDatabase.query(
        "transcode_job",
        null,
        "download_job_id = ?",
        arrayOf(downloadJobId.value),
        null,
        null,
        null,
        "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toJob() else null }

    /**
     * FAILED counts as recoverable next to unfinished states, so failed jobs come back to the
     * caller for retry decisions.
     */
    fun listRecoverable(): List<TranscodeJob> {
        val states = listOf(
            TranscodeJobState.QUEUED,
            TranscodeJobState.TRANSCODING,
            TranscodeJobState.PUBLISHING,
            TranscodeJobState.FAILED,
        )
        // Builds one placeholder per state, so four states give "?,?,?,?" and the IN clause
        // matches the bound names.
        val placeholders = states.joinToString(",") { "?" }
        return helper.readableDatabase.query(
            "transcode_job",
            null,
            "state IN ($placeholders)",
            states.map(TranscodeJobState::name).toTypedArray(),
            null,
            null,
            "created_at_ms ASC",
        ).use { cursor ->
            buildList {
                // The cursor starts before the first row, so moveToNext visits every row and an
                // empty result gives an empty list.
                while (cursor.moveToNext()) {
                    add(cursor.toJob())
                }
            }
        }
    }

    /**
     * A null optional argument leaves its column unchanged, except lastError, which is cleared
     * when null.
     */
    fun transition(
        id: TranscodeJobId,
        to: TranscodeJobState,
        nowMillis: Long,
        stagingOutputPath: String? = null,
        publishedUri: String? = null,
        publishedBytes: Long? = null,
        lastError: String? = null,
    ): TranscodeJob {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // The row is read through the open transaction, so the transition check and the update
            // see the same row.
            val current = db.getFrom(id) ?: error("Unknown transcode job ${id.value}")
            require(TranscodeStateMachine.canTransition(current.state, to)) {
                "Invalid transcode transition ${current.state} -> $to for ${id.value}"
            }
            val values = ContentValues().apply {
                put("state", to.name)
                put("updated_at_ms", nowMillis)
                stagingOutputPath?.let { put("staging_output_path", it) }
                publishedUri?.let { put("published_uri", it) }
                publishedBytes?.let { put("published_bytes", it) }
                // Errors are cut to 12,000 characters, the same limit used on insert.
                if (lastError == null) putNull("last_error") else put("last_error", lastError.take(12_000))
            }
            // Anything other than exactly one updated row throws here, skipping
            // setTransactionSuccessful so endTransaction rolls the change back.
            check(
                db.update(
                    "transcode_job",
                    values,
                    "id = ?",
                    arrayOf(id.value),
                ) == 1,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Re-reads after the commit; the not-null assertion relies on the row still being present.
        return get(id)!!
    }

    /**
     * Skips the state machine and does a single conditional update, returning null when the id is
     * unknown, the state is neither TRANSCODING nor PUBLISHING, or a lease is still live.
     */
    fun recoverInterrupted(id: TranscodeJobId, nowMillis: Long): TranscodeJob? {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("state", TranscodeJobState.QUEUED.name)
            put("updated_at_ms", nowMillis)
            putNull("lease_owner")
            putNull("lease_until_ms")
        }
        // With lease_until_ms 1,000, a call at now 1,500 requeues the job and clears its lease; at
        // now 900 nothing changes.
        val updated = db.update(
            "transcode_job",
            values,
            "id = ? AND state IN (?, ?) AND (lease_until_ms IS NULL OR lease_until_ms < ?)",
            arrayOf(
                id.value,
                TranscodeJobState.TRANSCODING.name,
                TranscodeJobState.PUBLISHING.name,
                nowMillis.toString(),
            ),
        )
        return if (updated == 1) get(id) else null
    }

    /**
     * Writes an expiry of now plus leaseMillis, so at now 10,000 with the default the lease runs
     * until 130,000; the same owner may re-claim to extend it early.
     */
    fun claimLease(
        id: TranscodeJobId,
        owner: String,
        nowMillis: Long,
        leaseMillis: Long = 120_000L,
    ): Boolean {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("lease_owner", owner)
            put("lease_until_ms", nowMillis + leaseMillis)
        }
        val updated = db.update(
            "transcode_job",
            values,
            "id = ? AND (lease_until_ms IS NULL OR lease_until_ms < ? OR lease_owner = ?)",
            arrayOf(id.value, nowMillis.toString(), owner),
        )
        return updated == 1
    }

    /**
     * Matches on owner only, so an owner whose lease has expired still extends it unless another
     * owner has claimed it since; false means the lease is lost.
     */
    fun renewLease(
        id: TranscodeJobId,
        owner: String,
        nowMillis: Long,
        leaseMillis: Long = 120_000L,
    ): Boolean {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("lease_until_ms", nowMillis + leaseMillis)
        }
        return db.update(
            "transcode_job",
            values,
            "id = ? AND lease_owner = ?",
            arrayOf(id.value, owner),
        ) == 1
    }

    /**
     * A release by a non-owner matches no row and is silently ignored.
     */
    fun releaseLease(id: TranscodeJobId, owner: String) {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            putNull("lease_owner")
            putNull("lease_until_ms")
        }
        db.update(
            "transcode_job",
            values,
            "id = ? AND lease_owner = ?",
            arrayOf(id.value, owner),
        )
    }

    /**
     * Takes the caller's database so the read joins its open transaction.
     */
    private fun SQLiteDatabase.getFrom(id: TranscodeJobId): TranscodeJob? = query(
        "transcode_job",
        null,
        "id = ?",
        arrayOf(id.value),
        null,
        null,
        null,
        "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toJob() else null }

    /**
     * Every optional column gets an explicit value or NULL, so the inserted row never relies on
     * column defaults.
     */
    private fun TranscodeJob.toValues(): ContentValues = ContentValues().apply {
        put("id", id.value)
        put("download_job_id", downloadJobId.value)
        put("source_path", sourcePath)
        put("publish_token", publishToken)
        put("title", metadata.title)
        put("artist", metadata.artist)
        // put returns Unit, which is non-null, so the elvis branch runs only when the value itself
        // is null.
        metadata.album?.let { put("album", it) } ?: putNull("album")
        metadata.year?.let { put("year", it) } ?: putNull("year")
        metadata.artworkPath?.let { put("artwork_path", it) } ?: putNull("artwork_path")
        put("destination_kind", destinationKind.name)
        destinationTreeUri?.let { put("destination_tree_uri", it) } ?: putNull("destination_tree_uri")
        put("bitrate_kbps", profile.bitrateKbps)
        profile.sampleRateHz?.let { put("sample_rate_hz", it) } ?: putNull("sample_rate_hz")
        put("state", state.name)
        stagingOutputPath?.let { put("staging_output_path", it) } ?: putNull("staging_output_path")
        publishedUri?.let { put("published_uri", it) } ?: putNull("published_uri")
        publishedBytes?.let { put("published_bytes", it) } ?: putNull("published_bytes")
        lastError?.let { put("last_error", it.take(12_000)) } ?: putNull("last_error")
        put("created_at_ms", createdAtMillis)
        put("updated_at_ms", updatedAtMillis)
    }

    /**
     * Required columns use not-null assertions and enum names go through valueOf, so a NULL column
     * or an unknown state or destination name throws instead of yielding a partial job.
     */
    private fun Cursor.toJob(): TranscodeJob = TranscodeJob(
        id = TranscodeJobId(readString("id")!!),
        downloadJobId = DownloadJobId(readString("download_job_id")!!),
        sourcePath = readString("source_path")!!,
        publishToken = readString("publish_token")!!,
        metadata = TranscodeTrackMetadata(
            title = readString("title")!!,
            artist = readString("artist")!!,
            album = readString("album"),
            year = readIntOrNull("year"),
            artworkPath = readString("artwork_path"),
        ),
        destinationKind = PublishDestinationKind.valueOf(readString("destination_kind")!!),
        destinationTreeUri = readString("destination_tree_uri"),
        profile = Mp3OutputProfile(
            bitrateKbps = readInt("bitrate_kbps"),
            sampleRateHz = readIntOrNull("sample_rate_hz"),
        ),
        state = TranscodeJobState.valueOf(readString("state")!!),
        stagingOutputPath = readString("staging_output_path"),
        publishedUri = readString("published_uri"),
        publishedBytes = readLongOrNull("published_bytes"),
        lastError = readString("last_error"),
        createdAtMillis = readLong("created_at_ms"),
        updatedAtMillis = readLong("updated_at_ms"),
    )

    /**
     * A missing column throws instead of returning -1, surfacing schema mismatches at read time.
     */
    private fun Cursor.index(name: String): Int = getColumnIndexOrThrow(name)

    /**
     * Checks isNull first so SQL NULL becomes Kotlin null rather than an empty or default value.
     */
    private fun Cursor.readString(name: String): String? =
        if (isNull(index(name))) null else getString(index(name))

    private fun Cursor.readLong(name: String): Long = getLong(index(name))

    private fun Cursor.readLongOrNull(name: String): Long? =
        if (isNull(index(name))) null else getLong(index(name))

    private fun Cursor.readInt(name: String): Int = getInt(index(name))

    private fun Cursor.readIntOrNull(name: String): Int? =
        if (isNull(index(name))) null else getInt(index(name))
}
