package br.com.evsavo.ninaplayer.core.diagnostics

/** Raw local observation of a failure. */
data class FailureObservation(
    val component: IncidentComponent,
    val stage: String,
    val rawError: String,
    val connectivityWasAvailable: Boolean? = null,
    val retriesAttempted: Int = 0,
    val httpStatus: Int? = null,
    val runtimeHealthy: Boolean? = null,
    val runtimeProbe: Map<String, String> = emptyMap(),
    val observedAtMillis: Long,
)
