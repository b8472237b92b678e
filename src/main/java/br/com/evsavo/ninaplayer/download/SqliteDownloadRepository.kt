/*
 * Stores download jobs and their per-attempt records in the shared library SQLite database,
 * turning DownloadJob values into download_job rows and back through toValues and toJob. State
 * changes go through transition, which checks DownloadStateMachine inside a transaction.
 * beginAttempt, recoverInterrupted and the lease methods write the state or lease columns directly
 * and rely on guards in their WHERE clauses instead. beginAttempt returns the attempt number that
 * finishAttempt later needs to find its download_attempt row. Most writes then raise
 * DownloadChangeSignal so observers can reload; claimLease and renewLease do not.
 */
package br.com.evsavo.ninaplayer.download

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind
import br.com.evsavo.ninaplayer.core.download.DownloadIntent
import br.com.evsavo.ninaplayer.core.download.DownloadJob
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.download.DownloadPauseReason
import br.com.evsavo.ninaplayer.core.download.DownloadPolicy
import br.com.evsavo.ninaplayer.core.download.DownloadProgress
import br.com.evsavo.ninaplayer.core.download.DownloadSource
import br.com.evsavo.ninaplayer.core.download.DownloadSourceMetadata
import br.com.evsavo.ninaplayer.core.download.DownloadStateMachine
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper
import org.json.JSONObject

class SqliteDownloadRepository(context: Context) {
    /**
     * Only notifyChanged uses this; holding the application context keeps the repository from
     * retaining a shorter-lived Context.
     */
    private val appContext = context.applicationContext
    /**
     * Reads and writes both go through this helper, so download_job and download_attempt share one
     * database with the library data.
     */
    private val helper = NinaLibraryDbHelper.get(context)

    /**
     * insertOrThrow throws instead of returning -1 when the row cannot be inserted, so a failed
     * enqueue never reaches notifyChanged.
     */
    fun enqueue(job: DownloadJob) {
        helper.writableDatabase.insertOrThrow("download_job", null, toValues(job))
        notifyChanged()
    }

    /**
     * The query is limited to one row; the method returns null when no row has this id.
     */
    fun get(id: DownloadJobId): DownloadJob? {
        return helper.readableDatabase.query(
            "download_job",
            null,
            "id = ?",
            arrayOf(id.value),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) toJob(cursor) else null }
    }

    /**
     * Ordered by created_at_ms ascending, so the oldest job in the state comes first.
     */
    fun listByState(state: DownloadJobState): List<DownloadJob> {
        return helper.readableDatabase.query(
            "download_job",
            null,
            "state = ?",
            arrayOf(state.name),
            null,
            null,
            "created_at_ms ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(toJob(cursor))
            }
        }
    }

    /**
     * The limit is clamped before it is sent as a SQL LIMIT: 0 becomes 1 and 5000 becomes 1000.
     * Rows come back with the most recently updated first.
     */
    fun listAll(limit: Int = 200): List<DownloadJob> {
        return helper.readableDatabase.query(
            "download_job",
            null,
            null,
            null,
            null,
            null,
            "updated_at_ms DESC",
            limit.coerceIn(1, 1000).toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(toJob(cursor))
            }
        }
    }

    /**
     * Scans only the 500 most recently updated jobs and returns the first title match. A blank
     * title returns null at once. A job with no metadata never matches, because the null title
     * fails the equals check. The artist matches if either side is blank or if both are equal
     * ignoring case. For example, artist "  " with title "Song" picks the newest job whose
     * metadata title is "song", whatever its artist. The metadata webpageUrl wins over the source
     * URL.
     */
    fun sourceUrlFor(artist: String?, title: String?): String? {
        val wantedArtist = artist.orEmpty().trim()
        val wantedTitle = title.orEmpty().trim()
        if (wantedTitle.isBlank()) return null
        return listAll(limit = 500).firstOrNull { job ->
            job.sourceMetadata?.title.equals(wantedTitle, ignoreCase = true) &&
                (wantedArtist.isBlank() || job.sourceMetadata?.artist.isNullOrBlank() || job.sourceMetadata?.artist.equals(wantedArtist, ignoreCase = true))
        }?.let { it.sourceMetadata?.webpageUrl ?: it.source.url }
    }

    /**
     * Unlike listByState, this list is ordered by updated_at_ms, so the job cancelled earliest
     * comes first.
     */
    fun listCancelled(): List<DownloadJob> {
        return helper.readableDatabase.query(
            "download_job",
            null,
            "state = ?",
            arrayOf("CANCELLED"),
            null,
            null,
            "updated_at_ms ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(toJob(cursor))
            }
        }
    }

    /**
     * Selects jobs left in a non-terminal state, oldest created first, for example after a
     * restart.
     */
    fun listRecoverable(): List<DownloadJob> {
        val states = listOf(
            DownloadJobState.QUEUED,
            DownloadJobState.WAITING_POLICY,
            DownloadJobState.PAUSED_BY_POLICY,
            DownloadJobState.RESOLVING,
            DownloadJobState.DOWNLOADING,
        )
        // Builds one placeholder per state, for example "?,?,?,?,?" for these five, so the state
        // names are bound as arguments.
        val placeholders = states.joinToString(separator = ",") { "?" }
        return helper.readableDatabase.query(
            "download_job",
            null,
            "state IN ($placeholders)",
            states.map(DownloadJobState::name).toTypedArray(),
            null,
            null,
            "created_at_ms ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(toJob(cursor))
            }
        }
    }

    /**
     * Reads, validates and writes in one transaction, so the state check and the update see the
     * same row. An unknown id throws IllegalStateException, and a transition that is not allowed
     * throws IllegalArgumentException. Either way the transaction ends without being marked
     * successful, so nothing is committed and no signal is sent.
     */
    fun transition(
        id: DownloadJobId,
        to: DownloadJobState,
        nowMillis: Long,
        pauseReason: DownloadPauseReason? = null,
        nextAttemptAtMillis: Long? = null,
        lastFailureKind: FailureKind? = null,
        lastError: String? = null,
    ): DownloadJob {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val current = getFrom(db, id) ?: error("Unknown download job ${id.value}")
            require(DownloadStateMachine.canTransition(current.state, to)) {
                "Invalid download transition ${current.state} -> $to for ${id.value}"
            }
            // The four optional columns are always rewritten, so any argument left at its null
            // default clears the stored value. For example, moving out of a paused state without a
            // pauseReason removes the old reason.
            val values = ContentValues().apply {
                put("state", to.name)
                put("updated_at_ms", nowMillis)
                if (pauseReason == null) putNull("pause_reason")
                else put("pause_reason", pauseReason.name)
                if (nextAttemptAtMillis == null) putNull("next_attempt_at_ms")
                else put("next_attempt_at_ms", nextAttemptAtMillis)
                if (lastFailureKind == null) putNull("last_failure_kind")
                else put("last_failure_kind", lastFailureKind.name)
                if (lastError == null) putNull("last_error")
                else put("last_error", lastError.take(8_000))
            }
            val changed = db.update(
                "download_job",
                values,
                "id = ?",
                arrayOf(id.value),
            )
            // Guards against the row disappearing between the read and the update inside the
            // transaction.
            check(changed == 1)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        notifyChanged()
        // Re-reads after the commit, so the caller gets the stored row, including the truncated
        // last_error.
        return get(id)!!
    }

    /**
     * Resets a job stuck in DOWNLOADING or RESOLVING back to QUEUED, marked as a RECOVERY intent.
     * This only happens when nobody holds a live lease on it. The guard sits in the WHERE clause,
     * so the check and the write are one statement. The method returns null when the id is
     * unknown, the job is in another state, or the lease has not yet expired. last_error and the
     * attempt count are kept.
     */
    fun recoverInterrupted(id: DownloadJobId, nowMillis: Long): DownloadJob? {
        val values = ContentValues().apply {
            put("state", "QUEUED")
            put("intent", "RECOVERY")
            put("updated_at_ms", nowMillis)
            putNull("pause_reason")
            putNull("lease_owner")
            // Clearing the lease lets the next worker claim the job at once.
            putNull("lease_until_ms")
        }
        val changed = helper.writableDatabase.update(
            "download_job",
            values,
            "id = ? AND state IN (?, ?) " +
                "AND (lease_until_ms IS NULL OR lease_until_ms < ?)",
            arrayOf(id.value, "DOWNLOADING", "RESOLVING", nowMillis.toString()),
        )
        // Sends a signal only when a row actually changed, so failed recovery attempts stay quiet.
        if (changed == 1) notifyChanged()
        return if (changed == 1) get(id) else null
    }

    /**
     * Increments attempt_count, forces the job to DOWNLOADING and inserts the matching
     * download_attempt row in one transaction. If the insert throws, the counter bump is rolled
     * back too. For example, attemptCount 2 gives attempt 3 in both tables. This path does not
     * consult DownloadStateMachine.
     */
    fun beginAttempt(id: DownloadJobId, nowMillis: Long): Int {
        val db = helper.writableDatabase
        db.beginTransaction()
        // Declared outside try so the committed number can be returned after finally.
        var attempt = 0
        try {
            val current = getFrom(db, id) ?: error("Unknown download job ${id.value}")
            attempt = current.attemptCount + 1
            // Clears retry, pause and failure fields so the new attempt does not show the previous
            // attempt's error.
            val values = ContentValues().apply {
                put("attempt_count", attempt)
                put("state", "DOWNLOADING")
                put("updated_at_ms", nowMillis)
                putNull("next_attempt_at_ms")
                putNull("pause_reason")
                putNull("last_error")
                putNull("last_failure_kind")
            }
            db.update("download_job", values, "id = ?", arrayOf(id.value))
            db.insertOrThrow(
                "download_attempt",
                null,
                ContentValues().apply {
                    put("job_id", id.value)
                    put("attempt_number", attempt)
                    put("started_at_ms", nowMillis)
                },
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs only after the commit, so listeners read the new state and attempt count.
        notifyChanged()
        return attempt
    }

    /**
     * Closes the download_attempt row that beginAttempt opened, matched by job id and attempt
     * number. If no row matches, nothing changes and no error is raised. The job's own state is
     * left alone, so callers still need transition to move the job.
     */
    fun finishAttempt(
        id: DownloadJobId,
        attempt: Int,
        nowMillis: Long,
        outcome: String,
        failureKind: FailureKind? = null,
        detail: String? = null,
    ) {
        helper.writableDatabase.update(
            "download_attempt",
            ContentValues().apply {
                put("finished_at_ms", nowMillis)
                put("outcome", outcome)
                if (failureKind == null) putNull("failure_kind")
                else put("failure_kind", failureKind.name)
                if (detail == null) {
                    putNull("detail")
                } else {
                    // Truncated to 8,000 characters, the same cap used for last_error on the job.
                    put("detail", detail.take(8_000))
                }
            },
            "job_id = ? AND attempt_number = ?",
            arrayOf(id.value, attempt.toString()),
        )
        notifyChanged()
    }

    /**
     * Every nullable progress column is overwritten, so a null field in progress clears the value
     * stored earlier. The state is not touched, and each call sends a change signal.
     */
    fun updateProgress(id: DownloadJobId, progress: DownloadProgress, nowMillis: Long) {
        val values = ContentValues().apply {
            put("bytes_downloaded", progress.bytesDownloaded)
            if (progress.totalBytes == null) putNull("total_bytes")
            else put("total_bytes", progress.totalBytes)
            if (progress.partialPath == null) putNull("partial_path")
            else put("partial_path", progress.partialPath)
            if (progress.outputPath == null) putNull("output_path")
            else put("output_path", progress.outputPath)
            if (progress.speedBytesPerSecond == null) putNull("speed_bps")
            else put("speed_bps", progress.speedBytesPerSecond)
            if (progress.etaSeconds == null) putNull("eta_seconds")
            else put("eta_seconds", progress.etaSeconds)
            put("updated_at_ms", nowMillis)
        }
        helper.writableDatabase.update(
            "download_job",
            values,
            "id = ?",
            arrayOf(id.value),
        )
        notifyChanged()
    }

    /**
     * Passing null removes any stored metadata, rather than leaving it unchanged.
     */
    fun saveSourceMetadata(id: DownloadJobId, metadata: DownloadSourceMetadata?, nowMillis: Long) {
        val values = ContentValues().apply {
            if (metadata == null) {
                putNull("source_metadata_json")
            } else {
                put("source_metadata_json", metadata.toJson().toString())
            }
            put("updated_at_ms", nowMillis)
        }
        helper.writableDatabase.update("download_job", values, "id = ?", arrayOf(id.value))
        notifyChanged()
    }

    /**
     * Runs three separate writes, not one transaction, and each sends its own signal. Observers
     * can see the new progress before the state becomes DOWNLOADED_SOURCE. If the transition is
     * rejected, the progress and metadata stay written.
     */
    fun markDownloaded(id: DownloadJobId, progress: DownloadProgress, metadata: DownloadSourceMetadata?, nowMillis: Long): DownloadJob {
        updateProgress(id, progress, nowMillis)
        saveSourceMetadata(id, metadata, nowMillis)
        return transition(id, DownloadJobState.DOWNLOADED_SOURCE, nowMillis)
    }

    /**
     * Succeeds when there is no lease, when the lease has expired, or when the same owner already
     * holds it. With now 1,000,000 and the default 120,000, the lease runs until 1,120,000.
     * Another owner fails at 1,120,000 because the comparison is strict, and succeeds at
     * 1,120,001.
     */
    fun claimLease(id: DownloadJobId, owner: String, nowMillis: Long, leaseMillis: Long = 120_000): Boolean {
        val updated = ContentValues().apply {
            put("lease_owner", owner)
            put("lease_until_ms", nowMillis + leaseMillis)
        }
        return helper.writableDatabase.update(
            "download_job",
            updated,
            "id = ? AND (lease_until_ms IS NULL OR lease_until_ms < ? OR lease_owner = ?)",
            arrayOf(id.value, nowMillis.toString(), owner),
        ) == 1
    }

    /**
     * Only the recorded owner can extend the lease, even after it has expired. It returns false
     * once another owner has claimed the job.
     */
    fun renewLease(id: DownloadJobId, owner: String, nowMillis: Long, leaseMillis: Long = 120_000): Boolean {
        return helper.writableDatabase.update(
            "download_job",
            ContentValues().apply { put("lease_until_ms", nowMillis + leaseMillis) },
            "id = ? AND lease_owner = ?",
            arrayOf(id.value, owner),
        ) == 1
    }

    /**
     * Does nothing if another owner holds the lease, but still sends a change signal.
     */
    fun releaseLease(id: DownloadJobId, owner: String) {
        helper.writableDatabase.update(
            "download_job",
            ContentValues().apply {
                putNull("lease_owner")
                putNull("lease_until_ms")
            },
            "id = ? AND lease_owner = ?",
            arrayOf(id.value, owner),
        )
        notifyChanged()
    }

    private fun notifyChanged() {
        DownloadChangeSignal.notify(appContext)
    }

    /**
     * Queries through the given database, so it reads inside the caller's open transaction.
     */
    private fun getFrom(db: SQLiteDatabase, id: DownloadJobId): DownloadJob? {
        return db.query(
            "download_job",
            null,
            "id = ?",
            arrayOf(id.value),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) toJob(cursor) else null }
    }

    /**
     * Builds a complete row for insertion. Booleans are stored as 1 or 0, and last_error is
     * truncated to 8,000 characters as in transition. speed_bps and eta_seconds are not set here;
     * only updateProgress writes them.
     */
    private fun toValues(job: DownloadJob): ContentValues {
        return ContentValues().apply {
            put("id", job.id.value)
            put("source_url", job.source.url)
            if (job.source.titleHint == null) putNull("title_hint")
            else put("title_hint", job.source.titleHint)
            if (job.source.expectedBytes == null) putNull("expected_bytes")
            else put("expected_bytes", job.source.expectedBytes)
            put("state", job.state.name)
            put("intent", job.intent.name)
            put("allow_metered", job.policy.allowMetered.asInt())
            put("minimum_battery_percent", job.policy.minimumBatteryPercent)
            put("allow_below_threshold_when_charging", job.policy.allowBelowThresholdWhenCharging.asInt())
            put("require_healthy_storage", job.policy.requireHealthyStorage.asInt())
            put("bytes_downloaded", job.progress.bytesDownloaded)
            if (job.progress.totalBytes == null) putNull("total_bytes")
            else put("total_bytes", job.progress.totalBytes)
            if (job.progress.partialPath == null) putNull("partial_path")
            else put("partial_path", job.progress.partialPath)
            if (job.progress.outputPath == null) putNull("output_path")
            else put("output_path", job.progress.outputPath)
            // Copied into a local so the null check smart-casts before toJson is called.
            val sourceMetadata = job.sourceMetadata
            if (sourceMetadata == null) {
                putNull("source_metadata_json")
            } else {
                put("source_metadata_json", sourceMetadata.toJson().toString())
            }
            put("attempt_count", job.attemptCount)
            if (job.nextAttemptAtMillis == null) putNull("next_attempt_at_ms")
            else put("next_attempt_at_ms", job.nextAttemptAtMillis)
            val pauseReason = job.pauseReason
            val lastFailureKind = job.lastFailureKind
            val lastError = job.lastError
            if (pauseReason == null) putNull("pause_reason")
            else put("pause_reason", pauseReason.name)
            if (lastFailureKind == null) putNull("last_failure_kind")
            else put("last_failure_kind", lastFailureKind.name)
            if (lastError == null) putNull("last_error")
            else put("last_error", lastError.take(8_000))
            put("created_at_ms", job.createdAtMillis)
            put("updated_at_ms", job.updatedAtMillis)
        }
    }

    /**
     * Rebuilds a job from the cursor's current row. id, source_url, state and intent are required:
     * a NULL there throws NullPointerException. Stored enum names that are not recognised make
     * valueOf throw IllegalArgumentException.
     */
    private fun toJob(cursor: Cursor): DownloadJob {
        return DownloadJob(
            id = DownloadJobId(cursor.readStringOrNull("id")!!),
            source = DownloadSource(
                url = cursor.readStringOrNull("source_url")!!,
                titleHint = cursor.readStringOrNull("title_hint"),
                expectedBytes = cursor.readLongOrNull("expected_bytes"),
            ),
            state = DownloadJobState.valueOf(cursor.readStringOrNull("state")!!),
            policy = DownloadPolicy(
                allowMetered = cursor.readInt("allow_metered") != 0,
                minimumBatteryPercent = cursor.readInt("minimum_battery_percent"),
                allowBelowThresholdWhenCharging =
                    cursor.readInt("allow_below_threshold_when_charging") != 0,
                requireHealthyStorage =
                    cursor.readInt("require_healthy_storage") != 0,
            ),
            intent = DownloadIntent.valueOf(cursor.readStringOrNull("intent")!!),
            progress = DownloadProgress(
                bytesDownloaded = cursor.readLong("bytes_downloaded"),
                totalBytes = cursor.readLongOrNull("total_bytes"),
                partialPath = cursor.readStringOrNull("partial_path"),
                outputPath = cursor.readStringOrNull("output_path"),
                speedBytesPerSecond = cursor.readLongOrNull("speed_bps"),
                etaSeconds = cursor.readIntOrNull("eta_seconds"),
            ),
            sourceMetadata = cursor.readStringOrNull("source_metadata_json")?.let { raw ->
                metadataFromJson(raw)
            },
            attemptCount = cursor.readInt("attempt_count"),
            nextAttemptAtMillis = cursor.readLongOrNull("next_attempt_at_ms"),
            pauseReason = cursor.readStringOrNull("pause_reason")?.let {
                DownloadPauseReason.valueOf(it)
            },
            lastFailureKind = cursor.readStringOrNull("last_failure_kind")?.let {
                FailureKind.valueOf(it)
            },
            lastError = cursor.readStringOrNull("last_error"),
            createdAtMillis = cursor.readLong("created_at_ms"),
            updatedAtMillis = cursor.readLong("updated_at_ms"),
        )
    }

    /**
     * putOpt skips null values, so missing fields become absent keys rather than JSON nulls.
     */
    private fun DownloadSourceMetadata.toJson(): JSONObject {
        return JSONObject().apply {
            putOpt("title", title)
            putOpt("artist", artist)
            putOpt("album", album)
            year?.let { put("year", it) }
            putOpt("thumbnailUrl", thumbnailUrl)
            putOpt("artworkPath", artworkPath)
            putOpt("extension", extension)
            putOpt("webpageUrl", webpageUrl)
        }
    }

    /**
     * JSONObject throws JSONException on malformed text. optString returns an empty string for a
     * missing key, and isNotBlank turns that, or any stored blank, into null. year is kept only if
     * the key exists and is above 0. A non-numeric year reads as 0 through optInt and so becomes
     * null.
     */
    private fun metadataFromJson(raw: String): DownloadSourceMetadata {
        val json = JSONObject(raw)
        return DownloadSourceMetadata(
            title = json.optString("title").takeIf { it.isNotBlank() },
            artist = json.optString("artist").takeIf { it.isNotBlank() },
            album = json.optString("album").takeIf { it.isNotBlank() },
            year = json.takeIf { it.has("year") }?.optInt("year")?.takeIf { it > 0 },
            thumbnailUrl = json.optString("thumbnailUrl").takeIf { it.isNotBlank() },
            artworkPath = json.optString("artworkPath").takeIf { it.isNotBlank() },
            extension = json.optString("extension").takeIf { it.isNotBlank() },
            webpageUrl = json.optString("webpageUrl").takeIf { it.isNotBlank() },
        )
    }

    /**
     * getColumnIndexOrThrow raises IllegalArgumentException when the column is missing from the
     * result.
     */
    private fun Cursor.columnIndex(name: String): Int = getColumnIndexOrThrow(name)
    /**
     * Checks isNull first, so an SQL NULL becomes a Kotlin null.
     */
    private fun Cursor.readStringOrNull(name: String): String? = if (isNull(columnIndex(name))) null else getString(columnIndex(name))
    private fun Cursor.readLong(name: String): Long = getLong(columnIndex(name))
    private fun Cursor.readLongOrNull(name: String): Long? = if (isNull(columnIndex(name))) null else getLong(columnIndex(name))
    private fun Cursor.readInt(name: String): Int = getInt(columnIndex(name))
    private fun Cursor.readIntOrNull(name: String): Int? = if (isNull(columnIndex(name))) null else getInt(columnIndex(name))
    /**
     * Stores a Boolean as 1 or 0; toJob reads any non-zero value back as true.
     */
    private fun Boolean.asInt(): Int = if (this) 1 else 0

}
