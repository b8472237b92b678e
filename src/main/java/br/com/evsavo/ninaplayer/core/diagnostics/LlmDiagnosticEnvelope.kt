/*
 * Bundles failure facts, mostly as strings and maps, with the classifier's FailureKind guess, and
 * decides whether an LLM should interpret them.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

/** Structured local facts for LLM interpretation of a failure. */
data class LlmDiagnosticEnvelope(
    val component: String,
    val operation: String,
    val normalizedError: String,
    val connectivityWasAvailable: Boolean?,
    val retriesAttempted: Int,
    val componentVersions: Map<String, String>,
    val classifierGuess: FailureKind,
    val failureStage: String? = null,
    val httpStatus: Int? = null,
    val runtimeProbe: Map<String, String> = emptyMap(),
) {
    /**
     * && binds tighter than ||, so UNKNOWN always qualifies, and at 0.85 YOUTUBE_CHANGED qualifies
     * while any other kind does not.
     */
    fun needsLlmInterpretation(confidence: Double): Boolean =
        confidence < 0.80 || classifierGuess == FailureKind.UNKNOWN || classifierGuess == FailureKind.YOUTUBE_CHANGED && confidence < 0.90
}
