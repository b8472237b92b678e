/*
 * Renders one diagnostic incident as a card inside a column: its user message, how often it
 * happened, a queue-preservation note and any stored interpretation, followed by a row of actions.
 * The caller owns two state holders. interpretingId marks the incident being interpreted and
 * disables the interpret button while it is set, and feedback carries a status line. The interpret
 * action sets both, then runs the interpreter and rereads the incident on the IO dispatcher, and
 * then clears interpretingId and reports whether an interpretation was saved. The repair action
 * passes the incident to repairIncident on the IO dispatcher and updates neither state holder.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.evsavo.ninaplayer.agent.DiagnosticInterpretationCoordinator
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.RepairDisposition
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ColumnScope.IncidentContent(
    incident: DiagnosticIncident,
    scope: CoroutineScope,
    interpreter: DiagnosticInterpretationCoordinator,
    repository: SqliteDiagnosticRepository,
    interpretingId: MutableState<String?>,
    feedback: MutableState<String?>,
) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(incident.diagnosis.userMessagePtBr, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // Picks the Portuguese plural from the count: 1 gives "vez", and any other count,
            // including 0, gives "vezes".
            Text("Isso aconteceu ${incident.occurrenceCount} vez${if (incident.occurrenceCount == 1) "" else "es"}.", fontSize = 11.sp)
            if (incident.diagnosis.preserveQueue) {
                Text("Sua fila e suas músicas foram preservadas ✓", modifier = Modifier.padding(top = 5.dp), fontSize = 11.sp)
            }
            // The text is shown only when the interpretation is non-null, so an empty string would
            // still render an empty text.
            incident.llmInterpretation?.let { interpretation ->
                Text(interpretation, modifier = Modifier.padding(top = 10.dp), fontSize = 12.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // AI interpretation is only offered for incidents that need investigation or have low confidence
                if (incident.diagnosis.repairDisposition == RepairDisposition.INVESTIGATE || incident.diagnosis.confidence < 0.85) {
                    // interpretingId holds a single id, so only one interpretation can run at a
                    // time among the cards that share this state.
                    val canInterpret = interpretingId.value == null
                    // Remembered so the click handler keeps its identity across recompositions
                    // while incident, scope and interpreter stay the same.
                    val onInterpret = remember(incident, scope, interpreter) {
                        {
                            scope.launch {
                                // Setting the id before the slow work disables the button and
                                // switches its content to the spinner right away.
                                interpretingId.value = incident.id
                                feedback.value = "Analisando… você continua aproveitando a TV."
                                // Interpretation runs off the main thread; the state updates after
                                // it resume on the scope's context.
                                // The stored incident is read back, since the shown one predates the reading.
                                val interpreted = withContext(Dispatchers.IO) {
                                    interpreter.interpret(incident)
                                    // The value returned by interpret is not used. Success is
                                    // judged only from what the repository returns for this id,
                                    // which may be null.
                                    repository.get(incident.id)
                                }
                                // Cleared whether or not an interpretation was produced, so the
                                // button is enabled again.
                                interpretingId.value = null
                                // A missing incident, or a null or blank interpretation, gives the
                                // unavailable message. For example, an interpretation of "  "
                                // counts as unavailable.
                                feedback.value = if (interpreted?.llmInterpretation.isNullOrBlank()) {
                                    "A leitura não ficou disponível agora."
                                } else {
                                    "Pronto. A leitura foi salva neste diagnóstico."
                                }
                            }
                            // Returning Unit explicitly makes the lambda match onClick's () ->
                            // Unit instead of returning the launched Job.
                            Unit
                        }
                    }
                    TextButton(onClick = onInterpret, enabled = canInterpret) {
                        // Only the card whose incident is in progress shows the spinner. The other
                        // cards keep the normal label but stay disabled through canInterpret.
                        if (interpretingId.value == incident.id) {
                            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(6.dp))
                            Text("Analisando…")
                        } else {
                            Icon(
                                Icons.Filled.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = Color(0xFF22C7CD),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text("Interpretar com IA")
                        }
                    }
                }

                // Repair is offered for every incident, whatever its disposition or confidence,
                // and the button is never disabled.
                val onRepair = remember(scope, repository, incident) {
                    {
                        scope.launch {
                            withContext(Dispatchers.IO) {
                                // Any result of repairIncident is discarded, and no feedback is
                                // set after the repair.
                                repairIncident(repository, incident)
                            }
                            Unit
                        }
                        Unit
                    }
                }
                TextButton(onClick = onRepair) {
                    Icon(Icons.Filled.Build, contentDescription = null)
                    Spacer(Modifier.width(5.dp))
                    Text("Tentar reparar")
                }
            }
        }
}
