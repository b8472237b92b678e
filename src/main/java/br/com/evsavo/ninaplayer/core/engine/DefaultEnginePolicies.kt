/*
 * Supplies one fixed lifecycle policy per engine role. Agent and transcode idle out after 5
 * seconds and download after 15, and only agent does not stay warm while jobs are pending.
 */
package br.com.evsavo.ninaplayer.core.engine

object DefaultEnginePolicies {
    val agent = EngineLifecyclePolicy(
        keepWarmWhileJobsPending = false,
        idleShutdownDelayMillis = 5_000L,
    )

    val download = EngineLifecyclePolicy(
        keepWarmWhileJobsPending = true,
        idleShutdownDelayMillis = 15_000L,
    )

    val transcode = EngineLifecyclePolicy(
        keepWarmWhileJobsPending = true,
        idleShutdownDelayMillis = 5_000L,
    )

    /**
     * Long.MAX_VALUE milliseconds is about 292 million years, so the player never idles out by
     * delay in practice.
     */
    val player = EngineLifecyclePolicy(
        keepWarmWhileJobsPending = true,
        idleShutdownDelayMillis = Long.MAX_VALUE,
    )
}
