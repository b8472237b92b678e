package br.com.evsavo.ninaplayer.diagnostics

sealed interface SupportSubmissionResult {
    val isSuccess: Boolean get() = this is Accepted

    /** The support server stored the report under this reference. */
    data class Accepted(val reference: String) : SupportSubmissionResult

    data class Failed(val message: String) : SupportSubmissionResult
}
