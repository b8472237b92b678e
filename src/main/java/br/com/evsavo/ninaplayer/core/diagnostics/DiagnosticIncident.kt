/*
 * Records one grouped failure with its fingerprint, occurrence count and first and last seen
 * times, plus an optional resolution time and an LLM interpretation with its provider and model.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

data class DiagnosticIncident(
    val id: String,
    val fingerprint: String,
    val component: IncidentComponent,
    val stage: String,
    val diagnosis: FailureDiagnosis,
    val status: IncidentStatus,
    val occurrenceCount: Int,
    val normalizedError: String,
    val firstSeenAtMillis: Long,
    val lastSeenAtMillis: Long,
    val resolvedAtMillis: Long? = null,
    val llmInterpretation: String? = null,
    val llmProviderId: String? = null,
    val llmModel: String? = null,
)
