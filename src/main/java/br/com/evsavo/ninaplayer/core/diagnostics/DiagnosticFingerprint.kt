/*
 * Derives a hex SHA-256 key from a failure's component, stage, kind and error text, so repeats of
 * the same failure get the same key.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

import java.security.MessageDigest

object DiagnosticFingerprint {
    fun of(
        component: IncidentComponent,
        stage: String,
        kind: FailureKind,
        normalizedError: String,
    ): String {
        // URLs and long numbers are masked so equivalent failures share a fingerprint
        val stableError = normalizedError
            .lowercase()
            .replace(Regex("https?://[^\\s]+"), "<url>")
            .replace(Regex("\\b\\d{3,}\\b"), "<n>")
            .take(1500)
        val payload = listOf(component.name, stage.lowercase(), kind.name, stableError).joinToString("|")
        val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
        // Each byte formats as two lowercase hex digits, so the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
