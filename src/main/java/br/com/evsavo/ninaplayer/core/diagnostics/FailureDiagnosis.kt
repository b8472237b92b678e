/*
 * Holds one classified failure: its kind and confidence, the Portuguese user message, whether to
 * keep the queue, an action key, severity and repair route.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

data class FailureDiagnosis(
    val kind: FailureKind,
    val confidence: Double,
    val userMessagePtBr: String,
    val preserveQueue: Boolean = true,
    val suggestedAction: String? = null,
    val severity: IncidentSeverity = IncidentSeverity.NOTICE,
    val repairDisposition: RepairDisposition = RepairDisposition.NONE,
) {
    /**
     * This is true only for the two rebuild dispositions; RETRY, INVESTIGATE and the rest leave it
     * false.
     */
    val repairRequired: Boolean
        get() = repairDisposition == RepairDisposition.REBUILD_RUNTIME ||
            repairDisposition == RepairDisposition.REBUILD_APK
}
