package br.com.evsavo.ninaplayer.core.diagnostics

object DiagnosticReportBuilder {
    /**
     * Keeps the incidents in the order given. The error and interpretation texts are sanitized
     * again, and the provider and model behind an interpretation are left out.
     */
    fun build(
        incidents: List<DiagnosticIncident>,
        deviceInfo: SupportedDeviceInfo,
        privacyMode: DiagnosticPrivacyMode,
    ): DiagnosticReport = DiagnosticReport(
        incidents = incidents.map { incident ->
            when (privacyMode) {
                DiagnosticPrivacyMode.StandardRedacted -> incident.copy(
                    normalizedError = FailureSanitizer.sanitize(incident.normalizedError),
                    llmInterpretation = incident.llmInterpretation?.let { FailureSanitizer.sanitize(it, 4_000) },
                    llmProviderId = null,
                    llmModel = null,
                )
            }
        },
        deviceInfo = deviceInfo,
        privacyMode = privacyMode,
    )
}
