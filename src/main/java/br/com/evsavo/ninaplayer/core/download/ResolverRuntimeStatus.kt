/*
 * Holds a readiness flag, optional version strings, a QuickJS flag and notes, defaulting to absent
 * or empty.
 */
package br.com.evsavo.ninaplayer.core.download

data class ResolverRuntimeStatus(
    val ready: Boolean,
    val pythonVersion: String? = null,
    val ytDlpVersion: String? = null,
    val ejsVersion: String? = null,
    val quickJsReady: Boolean = false,
    val notes: List<String> = emptyList(),
)
