/*
 * Sets a produceState value to the repository's open incidents, queried on the IO dispatcher,
 * replacing the previous value once each time the producer runs.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<DiagnosticIncident>>.produceOpenIncidents(
    diagnosticRepository: SqliteDiagnosticRepository
) {
    value = withContext(Dispatchers.IO) {
        diagnosticRepository.openIncidents()
    }
}
