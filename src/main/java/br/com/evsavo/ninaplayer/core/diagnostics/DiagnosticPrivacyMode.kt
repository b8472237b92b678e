package br.com.evsavo.ninaplayer.core.diagnostics

/**
 * How much of the local records a support report may carry. StandardRedacted sends the incidents
 * with their error and interpretation texts passed through FailureSanitizer.
 */
enum class DiagnosticPrivacyMode {
    StandardRedacted,
}
