/*
 * Defines four fixed dispositions with no behaviour attached, so callers branch on the value.
 */
package br.com.evsavo.ninaplayer.core.download

enum class RetryDisposition {
    RETRY,
    WAIT_FOR_POLICY,
    REPAIR_REQUIRED,
    STOP,
}
