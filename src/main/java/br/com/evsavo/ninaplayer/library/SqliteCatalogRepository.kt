/*
 * Stores catalog enrichment data for library tracks in SQLite: semantic tags, per-track tag
 * suppressions, one recording classification per track, musical works, a per-track catalog state
 * row and a per-track enrichment job. persistEnrichment and applyCorrection each write inside one
 * transaction. Stored rows are replaced only when the incoming data ranks at least as high by
 * provenance and then confidence. The track state is then recomputed, the profile is read back and
 * CatalogChangeSignal is notified. Jobs follow a lease protocol: enqueue marks a track QUEUED,
 * claimNext moves one due job to RUNNING for an owner until a deadline, and complete, retry or
 * waitForProvider succeed only for that owner while the job is still RUNNING. Reads rebuild a
 * CatalogTrackProfile from all tables and hide suppressed tags.
 */
package br.com.evsavo.ninaplayer.library

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import br.com.evsavo.ninaplayer.core.catalog.CatalogCorrection
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentJob
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentJobState
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentResult
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentRules
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.CatalogRepository
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackState
import br.com.evsavo.ninaplayer.core.catalog.MusicalWorkCandidate
import br.com.evsavo.ninaplayer.core.catalog.MusicalWorkId
import br.com.evsavo.ninaplayer.core.catalog.RecordingClassification
import br.com.evsavo.ninaplayer.core.catalog.RecordingKind
import br.com.evsavo.ninaplayer.core.catalog.SemanticMusicTag
import br.com.evsavo.ninaplayer.core.catalog.TagProvenance
import br.com.evsavo.ninaplayer.core.catalog.WorkRelationKind
import br.com.evsavo.ninaplayer.core.library.TrackId

/**
 * CatalogRepository backed by the database from NinaLibraryDbHelper.get. Every public method opens
 * the readable or writable database on each call, and no connection is kept in a field.
 */
class SqliteCatalogRepository(
    context: Context,
) : CatalogRepository {

    /**
     * The application context is used both to obtain the helper and to send CatalogChangeSignal
     * after writes.
     */
    private val appContext = context.applicationContext
    private val helper = NinaLibraryDbHelper.get(appContext)

    override fun profile(trackId: TrackId): CatalogTrackProfile? {
        val db = helper.readableDatabase
        // An unknown track gives null rather than a profile built from empty query results, which
        // readProfile would otherwise return.
        if (!trackExists(db, trackId)) return null
        return readProfile(db, trackId)
    }

    override fun profiles(trackIds: Collection<TrackId>): Map<TrackId, CatalogTrackProfile> {
        val db = helper.readableDatabase
        // Duplicate ids are read once. Ids with no track row are left out of the map rather than
        // mapped to null.
        return trackIds.distinct()
            .filter { trackExists(db, it) }
            .associateWith { readProfile(db, it) }
    }

    override fun job(trackId: TrackId): CatalogEnrichmentJob? {
        val db = helper.readableDatabase
        return readJob(db, trackId)
    }

    override fun persistEnrichment(
        result: CatalogEnrichmentResult,
        atMillis: Long,
    ): CatalogTrackProfile {
        val db = helper.writableDatabase
        // All tag, work, recording and state writes commit together. If any step throws, including
        // the unknown-track check, the finally block ends the transaction without success and
        // everything is rolled back.
        db.beginTransaction()
        try {
            if (!trackExists(db, result.trackId)) {
                throw IllegalArgumentException("Unknown track ${result.trackId.value}")
            }
            result.tags.forEach { tag ->
                upsertTag(db, result.trackId, tag, atMillis)
            }
            // The work is written before the recording so that the recording can carry its id. The
            // id is returned even when the stored work outranks the incoming one.
            val workId = result.work?.let { work ->
                upsertWork(db, work, atMillis)
            }
            // A recording row is only written when the result says something. For example, kind
            // UNKNOWN with confidence 0.0 and no work leaves the recording table untouched.
            if (result.recording.kind != RecordingKind.UNKNOWN ||
                result.recording.confidence > 0.0 ||
                workId != null
            ) {
                upsertRecording(db, result.trackId, result.recording, workId, atMillis)
            }
            // The state is derived from what is now stored, not from the incoming result, because
            // stored rows with higher rank may have kept their values.
            val current = readProfile(db, result.trackId)
            // USER_REVIEWED is sticky. If the track was already reviewed, or has any tag
            // suppression, automated enrichment never moves it back to a computed state.
            val state = if (current.state == CatalogTrackState.USER_REVIEWED ||
                hasUserSuppression(db, result.trackId)
            ) {
                CatalogTrackState.USER_REVIEWED
            } else {
                CatalogEnrichmentRules.resultingState(
                    current.tags,
                    current.recording,
                    current.work,
                )
            }
            // Each persisted enrichment bumps the generation, records the provider and model, and
            // clears the last error.
            upsertState(
                db = db,
                trackId = result.trackId,
                state = state,
                nowMillis = atMillis,
                providerId = result.providerId,
                model = result.model,
                error = null,
                incrementGeneration = true,
            )
            db.setTransactionSuccessful()
            // The profile is read before endTransaction, still on the same connection, so it
            // reflects the writes just made.
            val profile = readProfile(db, result.trackId)
            CatalogChangeSignal.notify(appContext)
            return profile
        } finally {
            db.endTransaction()
        }
    }

    override fun applyCorrection(
        correction: CatalogCorrection,
        atMillis: Long,
    ): CatalogTrackProfile {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            if (!trackExists(db, correction.trackId)) {
                throw IllegalArgumentException("Unknown track ${correction.trackId.value}")
            }
            // Every correction variant ends the same way: the state is forced to USER_REVIEWED and
            // the generation is bumped.
            when (correction) {
                is CatalogCorrection.UpsertTag -> {
                    // A user tag always has confidence 1.0, USER provenance and a lock, so
                    // incomingWins lets it replace stored rows of any lower rank.
                    val tag = SemanticMusicTag(
                        facet = correction.facet,
                        value = correction.value,
                        confidence = 1.0,
                        provenance = TagProvenance.USER,
                        evidence = correction.evidence,
                        userLocked = true,
                    )
                    // Re-adding a tag first drops any suppression with the same facet and
                    // normalized value; otherwise readProfile would keep hiding it.
                    db.delete(
                        "catalog_tag_suppression",
                        "track_id=? AND facet=? AND normalized_value=?",
                        arrayOf(correction.trackId.value, correction.facet.name, tag.normalizedValue),
                    )
                    upsertTag(db, correction.trackId, tag, atMillis)
                }

                is CatalogCorrection.RemoveTag -> {
                    // Removal does not delete catalog_tag rows. It records a suppression keyed by
                    // facet and normalized value, and readProfile filters those keys out. A later
                    // enrichment that writes the same tag again therefore stays hidden.
                    val normalized = normalizeForSql(correction.value)
                    // CONFLICT_REPLACE makes a repeated removal of the same tag overwrite the
                    // earlier suppression row, refreshing its created_at_ms.
                    db.insertWithOnConflict(
                        "catalog_tag_suppression",
                        null,
                        ContentValues().apply {
                            put("track_id", correction.trackId.value)
                            put("facet", correction.facet.name)
                            put("normalized_value", normalized)
                            // The fixed reason text is stored in the row; the code does not read
                            // it back.
                            put("reason", "Correção da usuária")
                            put("created_at_ms", atMillis)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }

                is CatalogCorrection.SetRecordingKind -> {
                    // Only the kind changes. Relation, performer and release year are carried over
                    // from the stored recording, with relation defaulting to UNKNOWN when there is
                    // none. The current work link is passed back in so that the replace does not
                    // clear it.
                    val old = readRecording(db, correction.trackId)
                    upsertRecording(
                        db = db,
                        trackId = correction.trackId,
                        incoming = RecordingClassification(
                            kind = correction.kind,
                            relation = old?.relation ?: WorkRelationKind.UNKNOWN,
                            performer = old?.performer,
                            releaseYear = old?.releaseYear,
                            confidence = 1.0,
                            provenance = TagProvenance.USER,
                            evidence = "Correção da usuária",
                        ),
                        workId = readRecordingWorkId(db, correction.trackId),
                        nowMillis = atMillis,
                    )
                }

                is CatalogCorrection.SetWork -> {
                    // A null work yields a null workId. Because the USER recording written below
                    // normally wins, that writes work_id NULL and detaches the track from any
                    // work.
                    val workId = correction.work?.let { work ->
                        upsertWork(
                            db,
                            work.copy(
                                confidence = 1.0,
                                provenance = TagProvenance.USER,
                            ),
                            atMillis,
                        )
                    }
                    // When the track has no recording yet, a new USER classification is built,
                    // with the other fields taking the RecordingClassification defaults.
                    val old = readRecording(db, correction.trackId)
                        ?: RecordingClassification(
                            performer = null,
                            provenance = TagProvenance.USER,
                            confidence = 1.0,
                            evidence = "Correção da usuária",
                        )
                    upsertRecording(
                        db = db,
                        trackId = correction.trackId,
                        incoming = old.copy(
                            confidence = 1.0,
                            provenance = TagProvenance.USER,
                        ),
                        workId = workId,
                        nowMillis = atMillis,
                    )
                }
            }
            // Provider, model and error are cleared, because the latest change came from the user
            // rather than a provider.
            upsertState(
                db = db,
                trackId = correction.trackId,
                state = CatalogTrackState.USER_REVIEWED,
                nowMillis = atMillis,
                providerId = null,
                model = null,
                error = null,
                incrementGeneration = true,
            )
            db.setTransactionSuccessful()
            val profile = readProfile(db, correction.trackId)
            CatalogChangeSignal.notify(appContext)
            return profile
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The job row is replaced whole, not inside a transaction. Attempt count and creation time
     * survive from the existing row. Re-enqueueing a RUNNING job drops its lease, so the current
     * holder's later complete, retry or waitForProvider fails its lease check.
     */
    override fun enqueue(
        trackId: TrackId,
        requestedFacets: Set<CatalogFacet>,
        allowWebResearch: Boolean,
        nowMillis: Long,
    ): CatalogEnrichmentJob {
        val db = helper.writableDatabase
        // Throws IllegalArgumentException before any write when the track is unknown.
        require(trackExists(db, trackId)) { "Unknown track ${trackId.value}" }
        val existing = readJob(db, trackId)
        db.insertWithOnConflict(
            "catalog_enrichment_job",
            null,
            ContentValues().apply {
                put("track_id", trackId.value)
                put("state", CatalogEnrichmentJobState.QUEUED.name)
                // Facets are stored as sorted names joined by commas, for example {VIBE} becomes
                // "VIBE". An empty set is stored as "", which decodeFacets turns back into an
                // empty set.
                put("requested_facets", encodeFacets(requestedFacets))
                put("allow_web_research", if (allowWebResearch) 1 else 0)
                put("attempt_count", existing?.attemptCount ?: 0)
                // A null next attempt makes the job due at once for claimNext and runnableCount.
                putNull("next_attempt_at_ms")
                putNull("lease_owner")
                putNull("lease_until_ms")
                putNull("last_error")
                put("created_at_ms", existing?.createdAtMillis ?: nowMillis)
                put("updated_at_ms", nowMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return requireNotNull(readJob(db, trackId))
    }

    /**
     * Selecting and updating happen in one transaction, so two callers cannot both move the same
     * row to RUNNING. Leases that have already expired are recovered first, so those jobs can be
     * claimed in the same call.
     */
    override fun claimNext(
        owner: String,
        nowMillis: Long,
        leaseMillis: Long,
    ): CatalogEnrichmentJob? {
        require(owner.isNotBlank())
        require(leaseMillis > 0)
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Recovered jobs get RETRY with next_attempt_at_ms equal to now, so the query below
            // can pick them up immediately.
            recoverExpiredLeasesInDb(db, nowMillis)
            // The job picked is the due QUEUED or RETRY job with the oldest updated_at_ms, with
            // created_at_ms breaking ties. Jobs whose next attempt lies in the future are skipped.
            val trackId = db.query(
                "catalog_enrichment_job",
                arrayOf("track_id"),
                "state IN (?,?) AND (next_attempt_at_ms IS NULL OR next_attempt_at_ms<=?)",
                arrayOf(
                    CatalogEnrichmentJobState.QUEUED.name,
                    CatalogEnrichmentJobState.RETRY.name,
                    nowMillis.toString(),
                ),
                null,
                null,
                "updated_at_ms, created_at_ms",
                "1",
            ).use { cursor ->
                if (cursor.moveToFirst()) TrackId(cursor.getString(0)) else null
            }
            if (trackId == null) {
                db.setTransactionSuccessful()
                return null
            }
            // The update repeats the state condition, so the claim only succeeds if the row is
            // still QUEUED or RETRY at the moment of the update.
            val updated = db.update(
                "catalog_enrichment_job",
                ContentValues().apply {
                    put("state", CatalogEnrichmentJobState.RUNNING.name)
                    put("lease_owner", owner)
                    // The lease ends at now plus the lease length. For example, now 1000 and lease
                    // 60000 give a deadline of 61000. A later claim at 61001 would recover the
                    // job, but one at exactly 61000 would not, because the comparison is strict.
                    put("lease_until_ms", nowMillis + leaseMillis)
                    put("updated_at_ms", nowMillis)
                },
                "track_id=? AND state IN (?,?)",
                arrayOf(
                    trackId.value,
                    CatalogEnrichmentJobState.QUEUED.name,
                    CatalogEnrichmentJobState.RETRY.name,
                ),
            )
            // Anything other than exactly one changed row means the job was not taken. The
            // transaction still commits, so the lease recovery above is kept.
            if (updated != 1) {
                db.setTransactionSuccessful()
                return null
            }
            db.setTransactionSuccessful()
            return readJob(db, trackId)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Throws IllegalStateException if the caller no longer holds a RUNNING lease on this track.
     */
    override fun complete(
        trackId: TrackId,
        owner: String,
        nowMillis: Long,
    ) {
        finishJob(
            trackId = trackId,
            owner = owner,
            state = CatalogEnrichmentJobState.COMPLETE,
            nowMillis = nowMillis,
            nextAttemptAtMillis = null,
            error = null,
            incrementAttempt = false,
        )
    }

    /**
     * Counts one more attempt and schedules the next one. The error is also copied to the track's
     * catalog state.
     */
    override fun retry(
        trackId: TrackId,
        owner: String,
        nowMillis: Long,
        nextAttemptAtMillis: Long,
        error: String,
    ) {
        finishJob(
            trackId = trackId,
            owner = owner,
            state = CatalogEnrichmentJobState.RETRY,
            nowMillis = nowMillis,
            nextAttemptAtMillis = nextAttemptAtMillis,
            error = error,
            incrementAttempt = true,
        )
        // This second update runs after finishJob, outside any transaction. It changes nothing
        // when the track has no catalog state row yet.
        helper.writableDatabase.update(
            "track_catalog_state",
            ContentValues().apply { put("last_error", error) },
            "track_id=?",
            arrayOf(trackId.value),
        )
    }

    /**
     * Parks the job without counting an attempt. It is not due again until
     * resumeWaitingForProvider puts it back to QUEUED.
     */
    override fun waitForProvider(
        trackId: TrackId,
        owner: String,
        nowMillis: Long,
        error: String,
    ) {
        finishJob(
            trackId = trackId,
            owner = owner,
            state = CatalogEnrichmentJobState.WAITING_FOR_PROVIDER,
            nowMillis = nowMillis,
            nextAttemptAtMillis = null,
            error = error,
            incrementAttempt = false,
        )
    }

    /**
     * Returns how many RUNNING jobs had a lease deadline before now and were moved back to RETRY.
     */
    override fun recoverExpiredLeases(nowMillis: Long): Int {
        return recoverExpiredLeasesInDb(helper.writableDatabase, nowMillis)
    }

    /**
     * Requeues every waiting job for immediate attempt and clears its error. Returns the number of
     * jobs moved.
     */
    override fun resumeWaitingForProvider(nowMillis: Long): Int {
        return helper.writableDatabase.update(
            "catalog_enrichment_job",
            ContentValues().apply {
                put("state", CatalogEnrichmentJobState.QUEUED.name)
                putNull("next_attempt_at_ms")
                putNull("last_error")
                put("updated_at_ms", nowMillis)
            },
            "state=?",
            arrayOf(CatalogEnrichmentJobState.WAITING_FOR_PROVIDER.name),
        )
    }

    /**
     * Counts every job not yet COMPLETE. This includes RUNNING, WAITING_FOR_PROVIDER and RETRY
     * jobs that are not due yet.
     */
    override fun pendingCount(): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM catalog_enrichment_job WHERE state<>?",
            arrayOf(CatalogEnrichmentJobState.COMPLETE.name),
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Uses the same filter as claimNext, but does not recover expired leases first, so RUNNING
     * jobs with expired leases are not counted until some recovery runs.
     */
    override fun runnableCount(nowMillis: Long): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM catalog_enrichment_job WHERE state IN (?,?) AND (next_attempt_at_ms IS NULL OR next_attempt_at_ms<=?)",
            arrayOf(
                CatalogEnrichmentJobState.QUEUED.name,
                CatalogEnrichmentJobState.RETRY.name,
                nowMillis.toString(),
            ),
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Counts RETRY jobs whether or not their next attempt is due.
     */
    override fun retryCount(): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM catalog_enrichment_job WHERE state=?",
            arrayOf(CatalogEnrichmentJobState.RETRY.name),
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Shared end of a lease. The row must match the track, the owner and the RUNNING state, and
     * exactly one row must change or IllegalStateException is thrown. Lease fields are always
     * cleared.
     */
    private fun finishJob(
        trackId: TrackId,
        owner: String,
        state: CatalogEnrichmentJobState,
        nowMillis: Long,
        nextAttemptAtMillis: Long?,
        error: String?,
        incrementAttempt: Boolean,
    ) {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("state", state.name)
            if (nextAttemptAtMillis == null) putNull("next_attempt_at_ms") else put("next_attempt_at_ms", nextAttemptAtMillis)
            putNull("lease_owner")
            putNull("lease_until_ms")
            if (error == null) putNull("last_error") else put("last_error", error)
            put("updated_at_ms", nowMillis)
        }
        // ContentValues can only set literal values, so the attempt_count+1 increment uses a
        // compiled UPDATE statement instead.
        if (incrementAttempt) {
            val statement = db.compileStatement(
                "UPDATE catalog_enrichment_job SET state=?, next_attempt_at_ms=?, lease_owner=NULL, lease_until_ms=NULL, last_error=?, updated_at_ms=?, attempt_count=attempt_count+1 WHERE track_id=? AND lease_owner=? AND state=?",
            )
            // Bind indexes follow the placeholders in the SQL: 1 state, 2 next attempt, 3 error, 4
            // updated time, 5 track, 6 owner, 7 RUNNING.
            statement.bindString(1, state.name)
            if (nextAttemptAtMillis == null) statement.bindNull(2) else statement.bindLong(2, nextAttemptAtMillis)
            if (error == null) statement.bindNull(3) else statement.bindString(3, error)
            statement.bindLong(4, nowMillis)
            statement.bindString(5, trackId.value)
            statement.bindString(6, owner)
            statement.bindString(7, CatalogEnrichmentJobState.RUNNING.name)
            // use closes the compiled statement after it runs.
            val changed = statement.use { it.executeUpdateDelete() }
            check(changed == 1) { "Catalog job lease lost for ${trackId.value}" }
            return
        }
        val changed = db.update(
            "catalog_enrichment_job",
            values,
            "track_id=? AND lease_owner=? AND state=?",
            arrayOf(trackId.value, owner, CatalogEnrichmentJobState.RUNNING.name),
        )
        check(changed == 1) { "Catalog job lease lost for ${trackId.value}" }
    }

    /**
     * Only RUNNING rows with a deadline strictly before now are reset. RUNNING rows with a null
     * lease_until_ms are never recovered here. Attempt count is left as it was.
     */
    private fun recoverExpiredLeasesInDb(
        db: SQLiteDatabase,
        nowMillis: Long,
    ): Int =
        db.update(
            "catalog_enrichment_job",
            ContentValues().apply {
                put("state", CatalogEnrichmentJobState.RETRY.name)
                put("next_attempt_at_ms", nowMillis)
                putNull("lease_owner")
                putNull("lease_until_ms")
                put("last_error", "Enriquecimento interrompido; retomada automática")
                put("updated_at_ms", nowMillis)
            },
            "state=? AND lease_until_ms IS NOT NULL AND lease_until_ms<?",
            arrayOf(
                CatalogEnrichmentJobState.RUNNING.name,
                nowMillis.toString(),
            ),
        )

    /**
     * Keeps the original created_at_ms when a row with the same track, facet, normalized value and
     * provenance already exists; a new row uses now. The row is written with CONFLICT_REPLACE.
     */
    private fun upsertTag(
        db: SQLiteDatabase,
        trackId: TrackId,
        tag: SemanticMusicTag,
        nowMillis: Long,
    ) {
        val existingCreated = db.query(
            "catalog_tag",
            arrayOf("created_at_ms"),
            "track_id=? AND facet=? AND normalized_value=? AND provenance=?",
            arrayOf(trackId.value, tag.facet.name, tag.normalizedValue, tag.provenance.name),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else nowMillis }
        db.insertWithOnConflict(
            "catalog_tag",
            null,
            ContentValues().apply {
                put("track_id", trackId.value)
                put("facet", tag.facet.name)
                put("normalized_value", tag.normalizedValue)
                // The display value is stored trimmed. readProfile rebuilds tags from this column,
                // so their normalized values come from the trimmed text.
                put("display_value", tag.value.trim())
                put("confidence", tag.confidence)
                put("provenance", tag.provenance.name)
                put("evidence", tag.evidence)
                put("source_url", tag.sourceUrl)
                put("user_locked", if (tag.userLocked) 1 else 0)
                put("created_at_ms", existingCreated)
                put("updated_at_ms", nowMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Works are shared by canonical key. An existing row with that key supplies the id; otherwise
     * LibraryIds.work derives one from the key. The row is rewritten only when the incoming work
     * wins on rank, and the original creation time is kept.
     */
    private fun upsertWork(
        db: SQLiteDatabase,
        work: MusicalWorkCandidate,
        nowMillis: Long,
    ): MusicalWorkId {
        val workId = findWorkIdByKey(db, work.canonicalKey) ?: LibraryIds.work(work.canonicalKey)
        val existing = readWorkById(db, workId)
        if (existing == null || incomingWins(
                oldProvenance = existing.provenance,
                oldConfidence = existing.confidence,
                newProvenance = work.provenance,
                newConfidence = work.confidence,
            )
        ) {
            db.insertWithOnConflict(
                "musical_work",
                null,
                ContentValues().apply {
                    put("id", workId.value)
                    put("canonical_key", work.canonicalKey)
                    put("title", work.title.trim())
                    put("primary_creator", work.primaryCreator)
                    put("first_release_year", work.firstReleaseYear)
                    put("language", work.language)
                    put("confidence", work.confidence)
                    put("provenance", work.provenance.name)
                    put("evidence", work.evidence)
                    put("source_url", work.sourceUrl)
                    // readWorkCreatedAt returns 0 when no row is found, but here existing is
                    // non-null, so the row for workId exists.
                    put("created_at_ms", if (existing != null) readWorkCreatedAt(db, workId) else nowMillis)
                    put("updated_at_ms", nowMillis)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
        return workId
    }

    /**
     * One recording row per track, with its id derived from the track id. When the incoming
     * classification wins, every column is replaced, including work_id, which may become NULL.
     */
    private fun upsertRecording(
        db: SQLiteDatabase,
        trackId: TrackId,
        incoming: RecordingClassification,
        workId: MusicalWorkId?,
        nowMillis: Long,
    ) {
        val existing = readRecording(db, trackId)
        if (existing == null || incomingWins(
                oldProvenance = existing.provenance,
                oldConfidence = existing.confidence,
                newProvenance = incoming.provenance,
                newConfidence = incoming.confidence,
            )
        ) {
            db.insertWithOnConflict(
                "recording",
                null,
                ContentValues().apply {
                    put("id", LibraryIds.recording(trackId.value).value)
                    put("track_id", trackId.value)
                    if (workId == null) putNull("work_id") else put("work_id", workId.value)
                    put("kind", incoming.kind.name)
                    put("relation_kind", incoming.relation.name)
                    put("performer", incoming.performer)
                    put("release_year", incoming.releaseYear)
                    put("confidence", incoming.confidence)
                    put("provenance", incoming.provenance.name)
                    put("evidence", incoming.evidence)
                    put("source_url", incoming.sourceUrl)
                    put("updated_at_ms", nowMillis)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        } else if (workId != null && readRecordingWorkId(db, trackId) == null) {
            // A weaker classification may still attach a work to a recording that has none
            db.update(
                "recording",
                ContentValues().apply {
                    put("work_id", workId.value)
                    put("updated_at_ms", nowMillis)
                },
                "track_id=?",
                arrayOf(trackId.value),
            )
        }
    }

    /**
     * Rewrites the whole state row while carrying the generation forward. For example, a stored
     * generation 3 becomes 4 when incremented, and a missing row starts from 0 and becomes 1.
     * last_enriched_at_ms is set to now for user corrections too.
     */
    private fun upsertState(
        db: SQLiteDatabase,
        trackId: TrackId,
        state: CatalogTrackState,
        nowMillis: Long,
        providerId: String?,
        model: String?,
        error: String?,
        incrementGeneration: Boolean,
    ) {
        val current = db.query(
            "track_catalog_state",
            arrayOf("generation"),
            "track_id=?",
            arrayOf(trackId.value),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        db.insertWithOnConflict(
            "track_catalog_state",
            null,
            ContentValues().apply {
                put("track_id", trackId.value)
                put("state", state.name)
                put("last_enriched_at_ms", nowMillis)
                put("last_provider_id", providerId)
                put("last_model", model)
                put("last_error", error)
                put("generation", current + if (incrementGeneration) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Builds the profile from five tables. Tags come from their rows minus suppressed keys and are
     * combined by CatalogEnrichmentRules.mergeTags. The work is found through the recording's
     * work_id. When no state row exists, the state is computed from the tags, recording and work
     * just read.
     */
    private fun readProfile(
        db: SQLiteDatabase,
        trackId: TrackId,
    ): CatalogTrackProfile {
        val suppressions = db.query(
            "catalog_tag_suppression",
            arrayOf("facet", "normalized_value"),
            "track_id=?",
            arrayOf(trackId.value),
            null,
            null,
            null,
        ).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) {
                    // CatalogFacet.valueOf throws IllegalArgumentException if a stored facet name
                    // is not a current enum constant. The same holds for the other valueOf reads
                    // below.
                    add(CatalogFacet.valueOf(cursor.getString(0)) to cursor.getString(1))
                }
            }
        }
        val rawTags = db.query(
            "catalog_tag",
            arrayOf("facet", "display_value", "confidence", "provenance", "evidence", "source_url", "user_locked"),
            "track_id=?",
            arrayOf(trackId.value),
            null,
            null,
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val tag = SemanticMusicTag(
                        facet = CatalogFacet.valueOf(cursor.getString(0)),
                        value = cursor.getString(1),
                        confidence = cursor.getDouble(2),
                        provenance = TagProvenance.valueOf(cursor.getString(3)),
                        evidence = cursor.nullableString(4),
                        sourceUrl = cursor.nullableString(5),
                        userLocked = cursor.getInt(6) != 0,
                    )
                    // The pair is built first and then tested for membership, because the infix
                    // function "to" binds tighter than !in.
                    if (tag.facet to tag.normalizedValue !in suppressions) {
                        add(tag)
                    }
                }
            }
        }
        val tags = CatalogEnrichmentRules.mergeTags(emptyList(), rawTags)
        val recording = readRecording(db, trackId)
        val work = readRecordingWorkId(db, trackId)?.let { readWorkById(db, it) }
        // The state row is packed into a list of Any? and cast back below; as? yields null for
        // absent or NULL columns.
        val stateRow = db.query(
            "track_catalog_state",
            arrayOf("state", "last_enriched_at_ms", "last_provider_id", "last_model", "last_error", "generation"),
            "track_id=?",
            arrayOf(trackId.value),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                listOf(
                    cursor.getString(0),
                    cursor.nullableLong(1),
                    cursor.nullableString(2),
                    cursor.nullableString(3),
                    cursor.nullableString(4),
                    cursor.getInt(5),
                )
            } else {
                null
            }
        }
        // An explicit state row always overrides the computed state. Generation defaults to 0 when
        // there is no state row.
        return CatalogTrackProfile(
            trackId = trackId,
            state = stateRow?.get(0)
                ?.let { CatalogTrackState.valueOf(it as String) }
                ?: CatalogEnrichmentRules.resultingState(tags, recording, work),
            tags = tags,
            recording = recording,
            work = work,
            lastEnrichedAtMillis = stateRow?.get(1) as? Long,
            lastProviderId = stateRow?.get(2) as? String,
            lastModel = stateRow?.get(3) as? String,
            lastError = stateRow?.get(4) as? String,
            generation = stateRow?.get(5) as? Int ?: 0,
        )
    }

    /**
     * Returns the track's single recording row, or null when there is none.
     */
    private fun readRecording(
        db: SQLiteDatabase,
        trackId: TrackId,
    ): RecordingClassification? =
        db.query(
            "recording",
            arrayOf("kind", "relation_kind", "performer", "release_year", "confidence", "provenance", "evidence", "source_url"),
            "track_id=?",
            arrayOf(trackId.value),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else RecordingClassification(
                kind = RecordingKind.valueOf(cursor.getString(0)),
                relation = WorkRelationKind.valueOf(cursor.getString(1)),
                performer = cursor.nullableString(2),
                releaseYear = cursor.nullableInt(3),
                confidence = cursor.getDouble(4),
                provenance = TagProvenance.valueOf(cursor.getString(5)),
                evidence = cursor.nullableString(6),
                sourceUrl = cursor.nullableString(7),
            )
        }

    /**
     * Also null when the recording exists but has no work linked.
     */
    private fun readRecordingWorkId(
        db: SQLiteDatabase,
        trackId: TrackId,
    ): MusicalWorkId? =
        db.query(
            "recording",
            arrayOf("work_id"),
            "track_id=?",
            arrayOf(trackId.value),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) MusicalWorkId(cursor.getString(0)) else null
        }

    /**
     * Rebuilds the candidate from its columns. canonical_key is not selected, so the returned
     * object gets its key from the MusicalWorkCandidate constructor.
     */
    private fun readWorkById(
        db: SQLiteDatabase,
        id: MusicalWorkId,
    ): MusicalWorkCandidate? =
        db.query(
            "musical_work",
            arrayOf("title", "primary_creator", "first_release_year", "language", "confidence", "provenance", "evidence", "source_url"),
            "id=?",
            arrayOf(id.value),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else MusicalWorkCandidate(
                title = cursor.getString(0),
                primaryCreator = cursor.nullableString(1),
                firstReleaseYear = cursor.nullableInt(2),
                language = cursor.nullableString(3),
                confidence = cursor.getDouble(4),
                provenance = TagProvenance.valueOf(cursor.getString(5)),
                evidence = cursor.nullableString(6),
                sourceUrl = cursor.nullableString(7),
            )
        }

    private fun findWorkIdByKey(
        db: SQLiteDatabase,
        canonicalKey: String,
    ): MusicalWorkId? =
        db.query(
            "musical_work",
            arrayOf("id"),
            "canonical_key=?",
            arrayOf(canonicalKey),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) MusicalWorkId(cursor.getString(0)) else null }

    /**
     * Returns 0 when the work row is missing.
     */
    private fun readWorkCreatedAt(
        db: SQLiteDatabase,
        id: MusicalWorkId,
    ): Long =
        db.query(
            "musical_work",
            arrayOf("created_at_ms"),
            "id=?",
            arrayOf(id.value),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Decodes every job column, reading nullable timestamps, owner and error through the Cursor
     * helpers at the end of the class.
     */
    private fun readJob(
        db: SQLiteDatabase,
        trackId: TrackId,
    ): CatalogEnrichmentJob? =
        db.query(
            "catalog_enrichment_job",
            arrayOf(
                "state",
                "requested_facets",
                "allow_web_research",
                "attempt_count",
                "next_attempt_at_ms",
                "lease_owner",
                "lease_until_ms",
                "last_error",
                "created_at_ms",
                "updated_at_ms",
            ),
            "track_id=?",
            arrayOf(trackId.value),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else CatalogEnrichmentJob(
                trackId = trackId,
                state = CatalogEnrichmentJobState.valueOf(cursor.getString(0)),
                requestedFacets = decodeFacets(cursor.getString(1)),
                allowWebResearch = cursor.getInt(2) != 0,
                attemptCount = cursor.getInt(3),
                nextAttemptAtMillis = cursor.nullableLong(4),
                leaseOwner = cursor.nullableString(5),
                leaseUntilMillis = cursor.nullableLong(6),
                lastError = cursor.nullableString(7),
                createdAtMillis = cursor.getLong(8),
                updatedAtMillis = cursor.getLong(9),
            )
        }

    /**
     * True when any tag of the track is suppressed, whatever its facet. One user removal is
     * therefore enough to keep the track USER_REVIEWED.
     */
    private fun hasUserSuppression(
        db: SQLiteDatabase,
        trackId: TrackId,
    ): Boolean =
        db.rawQuery(
            "SELECT 1 FROM catalog_tag_suppression WHERE track_id=? LIMIT 1",
            arrayOf(trackId.value),
        ).use { cursor -> cursor.moveToFirst() }

    private fun trackExists(
        db: SQLiteDatabase,
        trackId: TrackId,
    ): Boolean =
        db.rawQuery(
            "SELECT 1 FROM track WHERE id=? LIMIT 1",
            arrayOf(trackId.value),
        ).use { cursor -> cursor.moveToFirst() }

    /**
     * The higher provenance rank wins: MODEL_KNOWLEDGE < WEB_RESEARCH < LOCAL_METADATA < USER. On
     * equal rank, the incoming value wins when its confidence is at least the stored one. For
     * example, stored WEB_RESEARCH 0.9 against incoming MODEL_KNOWLEDGE 1.0 gives false, and
     * LOCAL_METADATA 0.8 against LOCAL_METADATA 0.8 gives true. getValue throws for any provenance
     * not listed in the map.
     */
    private fun incomingWins(
        oldProvenance: TagProvenance,
        oldConfidence: Double,
        newProvenance: TagProvenance,
        newConfidence: Double,
    ): Boolean {
        val rank = mapOf(
            TagProvenance.MODEL_KNOWLEDGE to 1,
            TagProvenance.WEB_RESEARCH to 2,
            TagProvenance.LOCAL_METADATA to 3,
            TagProvenance.USER to 4,
        )
        return rank.getValue(newProvenance) > rank.getValue(oldProvenance) ||
            (rank.getValue(newProvenance) == rank.getValue(oldProvenance) &&
                newConfidence >= oldConfidence)
    }

    /**
     * Sorting gives the same text for equal sets, whatever their iteration order.
     */
    private fun encodeFacets(facets: Set<CatalogFacet>): String =
        facets.map { it.name }.sorted().joinToString(",")

    /**
     * Blank pieces are dropped, so "" decodes to an empty set. An unknown name throws
     * IllegalArgumentException.
     */
    private fun decodeFacets(raw: String): Set<CatalogFacet> =
        raw.split(',')
            .filter(String::isNotBlank)
            .map(CatalogFacet::valueOf)
            .toSet()

    /**
     * The suppression key is computed through SemanticMusicTag.normalizedValue, the same property
     * that upsertTag stores and readProfile compares against.
     */
    private fun normalizeForSql(value: String): String =
        SemanticMusicTag(
            facet = CatalogFacet.VIBE,
            value = value,
            confidence = 1.0,
            provenance = TagProvenance.USER,
        ).normalizedValue

    /**
     * Cursor getters give 0 or other non-null values for SQL NULL in numeric columns, so these
     * helpers check isNull first to keep NULL as Kotlin null.
     */
    private fun Cursor.nullableString(index: Int): String? =
        if (isNull(index)) null else getString(index)

    private fun Cursor.nullableInt(index: Int): Int? =
        if (isNull(index)) null else getInt(index)

    private fun Cursor.nullableLong(index: Int): Long? =
        if (isNull(index)) null else getLong(index)
}
