/*
 * Snapshot of one engine's kind and state; job count defaults to zero, failure code to null.
 */
package br.com.evsavo.ninaplayer.core.engine

data class EngineStatus(
    val kind: EngineKind,
    val state: EngineState,
    val activeJobs: Int = 0,
    val lastFailureCode: String? = null,
)
