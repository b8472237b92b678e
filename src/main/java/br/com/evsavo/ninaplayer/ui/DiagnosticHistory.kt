/*
 * Loads diagnostic incidents into a Compose produceState block, publishing the list as the state
 * value.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<DiagnosticIncident>>.diagnosticHistory(
    diagnosticRepository: SqliteDiagnosticRepository,
) {
    // The read runs on Dispatchers.IO to keep blocking repository work off the main thread; value
    // is assigned only after it returns.
    value = withContext(Dispatchers.IO) {
        loadDiagnosticHistory(diagnosticRepository)
    }
}
