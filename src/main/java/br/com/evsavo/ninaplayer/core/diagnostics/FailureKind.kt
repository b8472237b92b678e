/*
 * Lists the categories FailureClassifier chooses from; UNKNOWN is its fallback when no phrase
 * matches.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

// Display copy belongs to FailureDiagnosis.userMessagePtBr.
enum class FailureKind {
    TEMPORARY_NETWORK,
    RATE_LIMITED,
    AUTH_REQUIRED,
    YOUTUBE_CHANGED,
    COMPONENT_MISSING,
    STORAGE,
    CANCELLED,
    UNKNOWN,
}
