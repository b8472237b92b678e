/*
 * Result of one transcode run, used to decide rescheduling.
 */
package br.com.evsavo.ninaplayer.transcode

data class TranscodeRunOutcome(
    val completed: Boolean,
    val shouldReschedule: Boolean,
    val status: String,
    val detail: String? = null,
)
