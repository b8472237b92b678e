package br.com.evsavo.ninaplayer.core.diagnostics

/** A support report as DiagnosticReportBuilder leaves it: already redacted for its privacy mode. */
data class DiagnosticReport(
    val incidents: List<DiagnosticIncident>,
    val deviceInfo: SupportedDeviceInfo,
    val privacyMode: DiagnosticPrivacyMode,
)
