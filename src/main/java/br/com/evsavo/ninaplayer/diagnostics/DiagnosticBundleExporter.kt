/*
 * Serializes up to fifty diagnostic incidents into an indented JSON bundle tagged with a schema
 * string, the app version and the generation time. Each incident becomes one flat object holding
 * its identity, diagnosis fields, status, count and timestamps. The stored error text and any
 * interpretation pass through FailureSanitizer before they are written.
 */
package br.com.evsavo.ninaplayer.diagnostics

import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.FailureSanitizer
import org.json.JSONArray
import org.json.JSONObject

object DiagnosticBundleExporter {
    fun toJson(appVersion: String, incidents: List<DiagnosticIncident>): String {
        val incidentArray = JSONArray()
        // Only the first 50 incidents in list order are exported and the rest are dropped, so the
        // caller's ordering decides which ones appear.
        incidents.take(50).forEach { incident ->
            incidentArray.put(
                JSONObject()
                    .put("id", incident.id)
                    .put("fingerprint", incident.fingerprint)
                    .put("component", incident.component.name)
                    .put("stage", incident.stage)
                    .put("kind", incident.diagnosis.kind.name)
                    .put("confidence", incident.diagnosis.confidence)
                    .put("severity", incident.diagnosis.severity.name)
                    .put("status", incident.status.name)
                    .put("occurrenceCount", incident.occurrenceCount)
                    .put("repairDisposition", incident.diagnosis.repairDisposition.name)
                    .put("preserveQueue", incident.diagnosis.preserveQueue)
                    .put("userMessage", incident.diagnosis.userMessagePtBr)
                    .put("normalizedError", FailureSanitizer.sanitize(incident.normalizedError))
                    .put("firstSeenAtEpochMs", incident.firstSeenAtMillis)
                    .put("lastSeenAtEpochMs", incident.lastSeenAtMillis)
                    .put(
                        "llmInterpretation",
                        incident.llmInterpretation?.let {
                            // A null interpretation passes null to JSONObject.put, which removes
                            // the key, so the field is missing rather than null.
                            FailureSanitizer.sanitize(it, 4_000)
                        }
                    )
            )
        }
        // generatedAtEpochMs is read at call time, so two exports of the same incidents differ,
        // and toString(2) indents by two spaces.
        return JSONObject()
            .put("schema", "ninaplayer-diagnostic-bundle/v1")
            .put("appVersion", appVersion)
            .put("generatedAtEpochMs", System.currentTimeMillis())
            .put("incidents", incidentArray)
            .toString(2)
    }
}
