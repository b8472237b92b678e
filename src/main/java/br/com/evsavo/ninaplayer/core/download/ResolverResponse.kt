/*
 * Carries a resolver reply keyed by requestId, with candidates, optional runtime status,
 * diagnostics and logs.
 */
package br.com.evsavo.ninaplayer.core.download

data class ResolverResponse(
    val requestId: String,
    val ok: Boolean,
    val candidates: List<ResolvedMediaCandidate> = emptyList(),
    val runtimeStatus: ResolverRuntimeStatus? = null,
    val diagnosticText: String? = null,
    val normalizedLogs: List<String> = emptyList(),
)
