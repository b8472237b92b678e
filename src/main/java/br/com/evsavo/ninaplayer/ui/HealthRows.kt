/*
 * Compose rows for the diagnostics screen. IncidentRow puts an open incident on a rounded card and
 * leaves its content and actions to IncidentContent. The shared interpretation and feedback state
 * pass through unchanged, so all rows read and write the same values. HistoryRow shows one past
 * incident as two lines: its user message, then its status, when it was last seen and how often it
 * occurred.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.evsavo.ninaplayer.agent.DiagnosticInterpretationCoordinator
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentStatus
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** One open incident as a card, with its reading and repair actions. */
@Composable
fun IncidentRow(
    incident: DiagnosticIncident,
    scope: CoroutineScope,
    interpreter: DiagnosticInterpretationCoordinator,
    repository: SqliteDiagnosticRepository,
    interpretingId: MutableState<String?>,
    feedback: MutableState<String?>,
) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        // interpretingId and feedback are the same MutableState objects for every row, so a change
        // made from one card shows on all of them.
        IncidentContent(incident, scope, interpreter, repository, interpretingId, feedback)
    }
}

@Composable
fun BackLabel() = Text("Voltar")

@Composable
fun HistoryHeader() = Text("Histórico", Modifier.padding(top = 10.dp), style = MaterialTheme.typography.titleMedium)

@Composable
fun HistoryRow(incident: DiagnosticIncident) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(incident.diagnosis.userMessagePtBr, fontWeight = FontWeight.Medium, fontSize = 13.sp)
        // The when has no else branch, so every status needs a label here.
        val status = when (incident.status) {
            IncidentStatus.OPEN -> "aberto"
            IncidentStatus.RESOLVED -> "resolvido"
            IncidentStatus.DISMISSED -> "dispensado"
        }
        // lastSeenAtMillis is epoch milliseconds, formatted as a short Brazilian Portuguese date
        // and time.
        val seen = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale("pt", "BR")).format(Date(incident.lastSeenAtMillis))
        // An incident seen three times ends its line with "3×".
        Text("$status · $seen · ${incident.occurrenceCount}×", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}
