/*
 * Turns a failure and the number of attempts into a retry decision. The diagnosis overload maps
 * repair and policy cases straight to an outcome. It passes RETRY and NONE on to the failure-kind
 * overload, which stops cancelled jobs, asks for repair on broken components, waits on storage,
 * and otherwise backs off exponentially up to a cap. Both overloads share the same attempt limit
 * and the same backoff formula.
 */
package br.com.evsavo.ninaplayer.core.download

import br.com.evsavo.ninaplayer.core.diagnostics.FailureDiagnosis
import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind
import br.com.evsavo.ninaplayer.core.diagnostics.RepairDisposition

object DownloadRetryPlanner {
    fun decide(
        diagnosis: FailureDiagnosis,
        attemptCount: Int,
        nowMillis: Long,
        policy: DownloadRetryPolicy = DownloadRetryPolicy(),
    ): DownloadRetryDecision = when (diagnosis.repairDisposition) {
        // These cases need a rebuild or a configuration change, so a timed retry would fail in the
        // same way.
        RepairDisposition.REBUILD_APK,
        RepairDisposition.REBUILD_RUNTIME,
        RepairDisposition.REVIEW_CONFIGURATION,
        -> DownloadRetryDecision(RetryDisposition.REPAIR_REQUIRED)
        RepairDisposition.WAIT_FOR_POLICY -> {
            DownloadRetryDecision(RetryDisposition.WAIT_FOR_POLICY)
        }
        RepairDisposition.INVESTIGATE -> {
            // Once attemptCount reaches maxAttempts, the job stops instead of being scheduled
            // again.
            if (attemptCount >= policy.maxAttempts) {
                DownloadRetryDecision(RetryDisposition.STOP)
            } else {
                // The delay doubles per attempt, with the shift kept between 0 and 10. With the
                // defaults, attempt 1 waits 30 s and attempt 3 waits 120 s, and the result is
                // capped at maxBackoffMillis.
                val delay = (policy.initialBackoffMillis * (1L shl minOf(attemptCount - 1, 10).coerceAtLeast(0)))
                    .coerceAtMost(policy.maxBackoffMillis)
                DownloadRetryDecision(RetryDisposition.RETRY, nowMillis + delay)
            }
        }
        // The diagnosis does not settle these cases, so the failure kind makes the choice.
        RepairDisposition.RETRY,
        RepairDisposition.NONE,
        -> decide(diagnosis.kind, attemptCount, nowMillis, policy)
    }

    fun decide(
        failure: FailureKind,
        attemptCount: Int,
        nowMillis: Long,
        policy: DownloadRetryPolicy = DownloadRetryPolicy(),
    ): DownloadRetryDecision = when (failure) {
        FailureKind.CANCELLED -> DownloadRetryDecision(RetryDisposition.STOP)
        FailureKind.YOUTUBE_CHANGED,
        FailureKind.COMPONENT_MISSING,
        FailureKind.AUTH_REQUIRED,
        -> DownloadRetryDecision(RetryDisposition.REPAIR_REQUIRED)
        // Storage failures wait for policy conditions instead of retrying on a timer.
        FailureKind.STORAGE -> DownloadRetryDecision(RetryDisposition.WAIT_FOR_POLICY)
        else -> {
            if (attemptCount >= policy.maxAttempts) {
                DownloadRetryDecision(RetryDisposition.STOP)
            } else {
                val exponential = policy.initialBackoffMillis * (1L shl minOf(attemptCount - 1, 10).coerceAtLeast(0))
                val bounded = exponential.coerceAtMost(policy.maxBackoffMillis)
                // Rate limits get a floor, so with the defaults attempt 1's 30 s becomes 5
                // minutes.
                val delay = if (failure == FailureKind.RATE_LIMITED) {
                    maxOf(bounded, policy.rateLimitMinimumBackoffMillis)
                } else {
                    bounded
                }
                DownloadRetryDecision(RetryDisposition.RETRY, nowMillis + delay)
            }
        }
    }
}
