/*
 * Describes a scan location by its kind, an optional URI and a label.
 */
package br.com.evsavo.ninaplayer.core.library

data class ScanRoot(
    val kind: ScanRootKind,
    val uri: String? = null,
    val label: String,
)
