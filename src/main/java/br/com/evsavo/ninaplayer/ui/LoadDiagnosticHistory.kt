/*
 * Returns the diagnostic incident history from the SQLite diagnostic repository unchanged.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository

internal fun loadDiagnosticHistory(
    diagnosticRepository: SqliteDiagnosticRepository,
): List<DiagnosticIncident> {
    return diagnosticRepository.history()
}
