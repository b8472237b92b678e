package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.download.ResolverOperation
import br.com.evsavo.ninaplayer.core.download.ResolverRequest
import br.com.evsavo.ninaplayer.diagnostics.DiagnosticReporter
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import br.com.evsavo.ninaplayer.download.DownloadEngineClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the download engine for its HEALTH check. A healthy answer closes the runtime's transient
 * incidents; any other outcome is reported as a runtime incident, whose message is shown.
 */
internal suspend fun runMusicSearchCheck(engine: DownloadEngineClient, reporter: DiagnosticReporter, onResult: (String) -> Unit) {
    val now = System.currentTimeMillis()
    val response = runCatching { engine.resolve(ResolverRequest("health-check-$now", ResolverOperation.HEALTH)) }
    val status = response.getOrNull()?.runtimeStatus
    val message = withContext(Dispatchers.IO) {
        if (response.getOrNull()?.ok == true && status?.ready != false) {
            reporter.reportSuccess(IncidentComponent.RUNTIME)
            "Busca de músicas funcionando ✓" + (status?.ytDlpVersion?.let { " · yt-dlp $it" } ?: "")
        } else {
            val detail = response.exceptionOrNull()?.let { it.message ?: it::class.java.simpleName }
                ?: response.getOrNull()?.diagnosticText ?: "HEALTH not ready"
            reporter.report(FailureObservation(IncidentComponent.RUNTIME, "health-check", detail, runtimeHealthy = false, observedAtMillis = now))
                .diagnosis.userMessagePtBr
        }
    }
    onResult(message)
}

/** Marks the incident resolved; the open list drops it when the repository signals the change. */
internal fun repairIncident(repository: SqliteDiagnosticRepository, incident: DiagnosticIncident) {
    repository.resolve(incident.id)
}
