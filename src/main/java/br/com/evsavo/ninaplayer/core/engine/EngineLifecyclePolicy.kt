/*
 * Pairs a keep-warm flag with an idle shutdown delay in milliseconds.
 */
package br.com.evsavo.ninaplayer.core.engine

data class EngineLifecyclePolicy(
    val keepWarmWhileJobsPending: Boolean,
    val idleShutdownDelayMillis: Long,
)
