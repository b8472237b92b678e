/*
 * Stores failure diagnoses in SQLite as deduplicated incidents, using the tables
 * diagnostic_incident, diagnostic_event and diagnostic_interpretation through the shared
 * NinaLibraryDbHelper. record sanitizes the raw error and derives a fingerprint. Inside one
 * transaction it then upserts a single incident row per fingerprint and appends one event row per
 * call. Interpretations are written separately, and each incident read back through query and
 * toIncident carries its newest one. Each write path calls DiagnosticsChangeSignal.notify after
 * its database change.
 */
package br.com.evsavo.ninaplayer.diagnostics

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticFingerprint
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.FailureDiagnosis
import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.FailureSanitizer
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentSeverity
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentStatus
import br.com.evsavo.ninaplayer.core.diagnostics.RepairDisposition
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper
import org.json.JSONObject
import java.util.UUID

class SqliteDiagnosticRepository(context: Context) {
    /**
     * Holding the application context rather than the caller's lets this repository outlive an
     * Activity that created it.
     */
    private val app = context.applicationContext
    private val helper = NinaLibraryDbHelper.get(app)

    fun record(observation: FailureObservation, diagnosis: FailureDiagnosis): DiagnosticIncident {
        // The same sanitized text feeds the fingerprint and the stored normalized_error, so errors
        // differing only in what the sanitizer strips merge into one incident.
        val normalized = FailureSanitizer.sanitize(observation.rawError)
        // A change in component, stage, kind or normalized text yields a different fingerprint and
        // so a separate incident.
        val fingerprint = DiagnosticFingerprint.of(
            observation.component,
            observation.stage,
            diagnosis.kind,
            normalized
        )
        val db = helper.writableDatabase
        // Failures with the same fingerprint accumulate on one incident. The lookup runs inside the
        // transaction, so two callers recording the same fingerprint cannot both miss it.
        val id: String
        db.beginTransaction()
        try {
            val existingId = db.rawQuery(
                "SELECT id FROM diagnostic_incident WHERE fingerprint=?",
                arrayOf(fingerprint)
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            // An unseen fingerprint gets a fresh random id. The read below then finds no row,
            // which selects the insert path.
            id = existingId ?: UUID.randomUUID().toString()

            // The insert-or-update choice depends on this read by id. If no row has this id, a new
            // incident is inserted under the id just chosen.
            val occurrence = db.rawQuery(
                "SELECT occurrence_count, first_seen_at_ms FROM diagnostic_incident WHERE id=?",
                arrayOf(id)
            ).use { c -> if (c.moveToFirst()) c.getInt(0) to c.getLong(1) else null }

            // The row is rewritten whole on update. Status is forced back to OPEN and
            // resolved_at_ms cleared, so a resolved or dismissed incident reopens when its
            // fingerprint recurs. Example: with occurrence_count 3 and first_seen_at_ms 1000, a
            // new failure at 5000 writes count 4, keeps first seen at 1000 and sets last seen to
            // 5000.
            val values = ContentValues().apply {
                put("id", id)
                put("fingerprint", fingerprint)
                put("component", observation.component.name)
                // Only the stored stage is cut to 120 characters; the fingerprint above was built
                // from the full stage.
                put("stage", observation.stage.take(120))
                put("kind", diagnosis.kind.name)
                put("confidence", diagnosis.confidence)
                put("severity", diagnosis.severity.name)
                put("status", IncidentStatus.OPEN.name)
                put("user_message", diagnosis.userMessagePtBr)
                val suggestedAction = diagnosis.suggestedAction
                if (suggestedAction != null) put("suggested_action", suggestedAction)
                else putNull("suggested_action")
                put("repair_disposition", diagnosis.repairDisposition.name)
                put("preserve_queue", if (diagnosis.preserveQueue) 1 else 0)
                put("occurrence_count", (occurrence?.first ?: 0) + 1)
                // Normalized text is capped at 8,000 characters here and again in the event row.
                put("normalized_error", normalized.take(8_000))
                put("first_seen_at_ms", occurrence?.second ?: observation.observedAtMillis)
                put("last_seen_at_ms", observation.observedAtMillis)
                putNull("resolved_at_ms")
            }
            if (occurrence == null) {
                // insertOrThrow raises on a constraint failure. That skips
                // setTransactionSuccessful, so endTransaction rolls back the whole record call.
                db.insertOrThrow("diagnostic_incident", null, values)
            } else {
                db.update("diagnostic_incident", values, "id=?", arrayOf(id))
            }
            // Every call adds an event row, whether the incident was new or updated, keeping
            // per-occurrence details such as HTTP status and retries.
            db.insertOrThrow(
                "diagnostic_event",
                null,
                ContentValues().apply {
                    put("incident_id", id)
                    put("observed_at_ms", observation.observedAtMillis)
                    put("normalized_error", normalized.take(8_000))
                    val httpStatus = observation.httpStatus
                    // Nullable observation fields are stored as SQL NULL, and booleans as 1 or 0,
                    // so "unknown" stays distinct from false.
                    if (httpStatus != null) put("http_status", httpStatus) else putNull("http_status")
                    put("retries_attempted", observation.retriesAttempted)
                    val connectivityWasAvailable = observation.connectivityWasAvailable
                    if (connectivityWasAvailable != null) {
                        put("connectivity_available", if (connectivityWasAvailable) 1 else 0)
                    } else {
                        putNull("connectivity_available")
                    }
                    val runtimeHealthy = observation.runtimeHealthy
                    if (runtimeHealthy != null) {
                        put("runtime_healthy", if (runtimeHealthy) 1 else 0)
                    } else {
                        putNull("runtime_healthy")
                    }
                    // The runtime probe is stored as a JSON object string.
                    put("runtime_probe_json", JSONObject(observation.runtimeProbe).toString())
                }
            )
            // Reached only after both writes succeed; any exception before it leaves the
            // transaction unmarked and it rolls back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Notification happens after endTransaction, so listeners that re-query see the committed
        // rows.
        DiagnosticsChangeSignal.notify(app)
        // The incident is read back from the database, which also attaches its latest
        // interpretation. requireNotNull throws if the row is absent.
        return requireNotNull(get(id))
    }

    /**
     * Returns the incident's occurrence_count rather than counting diagnostic_event rows, and 0
     * when no incident has this fingerprint.
     */
    fun countEventsForFingerprint(fingerprint: String): Int =
        helper.readableDatabase.rawQuery(
            "SELECT occurrence_count FROM diagnostic_incident WHERE fingerprint=?",
            arrayOf(fingerprint)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * The incident id is not checked here; the stored text goes through FailureSanitizer before
     * insertion, and every row is tagged LLM_INTERPRETATION.
     */
    fun attachInterpretation(id: String, providerId: String?, model: String?, text: String, atMillis: Long) {
        helper.writableDatabase.insertOrThrow(
            "diagnostic_interpretation",
            null,
            ContentValues().apply {
                put("incident_id", id)
                put("origin", "LLM_INTERPRETATION")
                if (providerId != null) put("provider_id", providerId) else putNull("provider_id")
                if (model != null) put("model", model) else putNull("model")
                put("interpretation", FailureSanitizer.sanitize(text, 4_000))
                put("created_at_ms", atMillis)
            }
        )
        DiagnosticsChangeSignal.notify(app)
    }

    /**
     * Marks the incident DISMISSED or RESOLVED. An unknown id updates no rows, yet a change signal
     * is still sent.
     */
    fun resolve(id: String, atMillis: Long = System.currentTimeMillis(), dismissed: Boolean = false) {
        helper.writableDatabase.update(
            "diagnostic_incident",
            ContentValues().apply {
                put("status", if (dismissed) IncidentStatus.DISMISSED.name else IncidentStatus.RESOLVED.name)
                put("resolved_at_ms", atMillis)
            },
            "id=?",
            arrayOf(id)
        )
        DiagnosticsChangeSignal.notify(app)
    }

    /**
     * Only OPEN incidents of this component whose kind is one of the three listed names are
     * resolved. Other kinds stay open. These literals must match the stored FailureKind names to
     * have any effect.
     */
    fun resolveTransientForComponent(component: IncidentComponent, atMillis: Long = System.currentTimeMillis()) {
        helper.writableDatabase.execSQL(
            "UPDATE diagnostic_incident SET status=?, resolved_at_ms=? " +
                "WHERE component=? AND status=? AND kind IN (?,?,?)",
            arrayOf<Any>(
                IncidentStatus.RESOLVED.name,
                atMillis,
                component.name,
                IncidentStatus.OPEN.name,
                "TEMPORARY_NETWORK",
                "RATE_LIMITED",
                "UNKNOWN"
            )
        )
        DiagnosticsChangeSignal.notify(app)
    }

    /**
     * Open incidents are ordered ACTION_REQUIRED first, then DEGRADED, then any other severity.
     * Within each group the most recently seen come first. The limit is bound as a string
     * argument.
     */
    fun openIncidents(limit: Int = 20): List<DiagnosticIncident> =
        query(
            "SELECT * FROM diagnostic_incident WHERE status=? " +
                "ORDER BY CASE severity WHEN 'ACTION_REQUIRED' THEN 0 WHEN 'DEGRADED' THEN 1 ELSE 2 END, last_seen_at_ms DESC LIMIT ?",
            arrayOf(IncidentStatus.OPEN.name, limit.toString())
        )

    /**
     * Unlike openIncidents, this covers every status, ordered purely by last sighting.
     */
    fun history(limit: Int = 50): List<DiagnosticIncident> =
        query("SELECT * FROM diagnostic_incident ORDER BY last_seen_at_ms DESC LIMIT ?", arrayOf(limit.toString()))

    fun get(id: String): DiagnosticIncident? =
        query("SELECT * FROM diagnostic_incident WHERE id=?", arrayOf(id)).firstOrNull()

    /**
     * The cursor is closed by use after all rows are mapped, including on an exception
     * mid-iteration.
     */
    private fun query(sql: String, args: Array<String>): List<DiagnosticIncident> =
        helper.readableDatabase.rawQuery(sql, args).use { c ->
            buildList {
                while (c.moveToNext()) add(c.toIncident())
            }
        }

    private fun Cursor.toIncident(): DiagnosticIncident {
        // getColumnIndexOrThrow makes a missing column fail loudly rather than read a wrong index;
        // ns and nl map SQL NULL to Kotlin null.
        fun s(name: String): String = getString(getColumnIndexOrThrow(name))
        fun ns(name: String): String? =
            getColumnIndexOrThrow(name).let { i -> if (isNull(i)) null else getString(i) }
        fun nl(name: String): Long? =
            getColumnIndexOrThrow(name).let { i -> if (isNull(i)) null else getLong(i) }
        val id = s("id")
        // Each mapped row runs one more query for its newest interpretation. Provider and model
        // may be NULL, while the interpretation text is read as non-null.
        val interpretation = helper.readableDatabase.rawQuery(
            "SELECT provider_id, model, interpretation FROM diagnostic_interpretation " +
                "WHERE incident_id=? ORDER BY created_at_ms DESC LIMIT 1",
            arrayOf(id)
        ).use { c -> if (c.moveToFirst()) Triple(if (c.isNull(0)) null else c.getString(0), if (c.isNull(1)) null else c.getString(1), c.getString(2)) else null }
        // Enum columns go through valueOf, which throws IllegalArgumentException if a stored name
        // matches no constant of that enum.
        return DiagnosticIncident(
            id = id,
            fingerprint = s("fingerprint"),
            component = IncidentComponent.valueOf(s("component")),
            stage = s("stage"),
            diagnosis = FailureDiagnosis(
                kind = FailureKind.valueOf(s("kind")),
                confidence = getDouble(getColumnIndexOrThrow("confidence")),
                userMessagePtBr = s("user_message"),
                preserveQueue = getInt(getColumnIndexOrThrow("preserve_queue")) != 0,
                suggestedAction = ns("suggested_action"),
                severity = IncidentSeverity.valueOf(s("severity")),
                repairDisposition = RepairDisposition.valueOf(s("repair_disposition"))
            ),
            status = IncidentStatus.valueOf(s("status")),
            occurrenceCount = getInt(getColumnIndexOrThrow("occurrence_count")),
            normalizedError = s("normalized_error"),
            firstSeenAtMillis = getLong(getColumnIndexOrThrow("first_seen_at_ms")),
            lastSeenAtMillis = getLong(getColumnIndexOrThrow("last_seen_at_ms")),
            resolvedAtMillis = nl("resolved_at_ms"),
            llmInterpretation = interpretation?.third,
            llmProviderId = interpretation?.first,
            llmModel = interpretation?.second
        )
    }
}
