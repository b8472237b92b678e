/*
 * Builds the help and diagnostics screen and a compact health summary card in Compose.
 * HealthScreen draws incidents and history handed in by the caller, and keeps only local UI state:
 * the runtime-check text, two busy flags and a feedback line. Button clicks launch coroutines in
 * the composition's scope, either to run the music-search check or to build and send a redacted
 * report from the history. The interpretingId and feedback state holders are passed whole to each
 * IncidentRow, so every row shares them with the screen. HealthSummaryCard derives its color and
 * text from the first open incident alone.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.evsavo.ninaplayer.BuildConfig
import br.com.evsavo.ninaplayer.agent.DiagnosticInterpretationCoordinator
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticPrivacyMode
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticReportBuilder
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentSeverity
import br.com.evsavo.ninaplayer.core.diagnostics.SupportedDeviceInfo
import br.com.evsavo.ninaplayer.diagnostics.DiagnosticReporter
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import br.com.evsavo.ninaplayer.diagnostics.SupportDiagnosticsClient
import br.com.evsavo.ninaplayer.download.DownloadEngineClient
import kotlinx.coroutines.launch

/**
 * Help and diagnostics screen ("Ajuda e diagnóstico"): a music-search runtime check, the open
 * incidents, a button to send a report to support and the most recent history entries.
 */
@Composable
fun HealthScreen(
    incidents: List<DiagnosticIncident>,
    history: List<DiagnosticIncident>,
    repository: SqliteDiagnosticRepository,
    interpreter: DiagnosticInterpretationCoordinator,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState holder rather than a delegated var because the holder itself goes to
    // every IncidentRow, giving all rows one shared value.
    val interpretingId = remember { mutableStateOf<String?>(null) }
    val feedbackState = remember { mutableStateOf<String?>(null) }
    // Reads and writes of feedback go through feedbackState, the same holder given to the rows, so
    // a message set by a row or by the support button shows in the one feedback item below the
    // list.
    var feedback by feedbackState
    var runtimeCheck by remember { mutableStateOf<String?>(null) }
    // While true, this disables the check button so a second check cannot start until the first
    // one finishes.
    var runtimeChecking by remember { mutableStateOf(false) }
    var sendingSupport by remember { mutableStateOf(false) }
    // Keyed on context, so the client and reporter are rebuilt only when the context changes, not
    // on every recomposition.
    val downloadEngine = remember(context) { DownloadEngineClient(context) }
    val reporter = remember(context) { DiagnosticReporter(context) }
    val support = remember { SupportDiagnosticsClient() }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ajuda e diagnóstico", style = MaterialTheme.typography.headlineMedium)
                    Text(
                        if (incidents.isEmpty()) "Nenhum problema encontrado ✓"
                        else "${incidents.size} problema${if (incidents.size == 1) "" else "s"} pedindo aten" + "ção",
                        fontSize = 13.sp,
                    )
                }
                TextButton(onClick = onBack) { BackLabel() }
            }
        }
        item {
            // On-demand runtime check of the music search/download backend.
            Card(shape = RoundedCornerShape(24.dp)) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text("Busca e download de músicas", fontWeight = FontWeight.SemiBold)
                    runtimeCheck?.let { Text(it, modifier = Modifier.padding(top = 4.dp), fontSize = 11.sp) }
                    TextButton(
                        enabled = !runtimeChecking,
                        onClick = {
                            runtimeChecking = true
                            scope.launch {
                                // The callback writes each result into runtimeCheck, and the text
                                // above the button shows it; the busy flag is cleared only after
                                // this call returns.
                                runMusicSearchCheck(downloadEngine, reporter) { runtimeCheck = it }
                                runtimeChecking = false
                            }
                        },
                    ) { Text(if (runtimeChecking) "Testando…" else "Testar busca de músicas") }
                }
            }
        }
        if (incidents.isEmpty()) {
            item {
                Card(shape = RoundedCornerShape(24.dp)) {
                    Column(modifier = Modifier.padding(24.dp)) {
                        Text("Nenhum problema encontrado", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Quando algo der errado, vou te explicar o que aconteceu e o que pode resolver.",
                            modifier = Modifier.padding(top = 4.dp),
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        } else {
            // Each row is keyed by incident id, so its state follows the incident when the list
            // changes; the ids must be unique within the list.
            items(incidents.size, key = { incidents[it].id }) { index ->
                IncidentRow(
                    incident = incidents[index],
                    scope = scope,
                    interpreter = interpreter,
                    repository = repository,
                    interpretingId = interpretingId,
                    feedback = feedbackState,
                )
            }
        }
        // The feedback line is added as a list item only while a message is set.
        feedback?.let { item { Text(it, fontSize = 12.sp) } }
        item {
            Button(
                enabled = !sendingSupport,
                onClick = {
                    sendingSupport = true
                    scope.launch {
                        // The finally block clears sendingSupport even if building or sending the
                        // report throws, so the button cannot stay disabled; the exception still
                        // propagates.
                        try {
                            // The report is built from the full history, not just the open
                            // incidents, with the standard redacted privacy mode and a fixed
                            // player label.
                            val result = support.sendRedactedReport(
                                DiagnosticReportBuilder.build(
                                    incidents = history,
                                    deviceInfo = SupportedDeviceInfo(
                                        appVersion = BuildConfig.VERSION_NAME,
                                        player = "Media3",
                                    ),
                                    privacyMode = DiagnosticPrivacyMode.StandardRedacted,
                                ),
                            )
                            // Only the success flag of the result is used; any failure shows the
                            // same "unavailable" message.
                            feedback = if (result.isSuccess) "Relatório enviado com segurança." else "Suporte indisponível agora."
                        } finally {
                            sendingSupport = false
                        }
                    }
                },
            ) { Text(if (sendingSupport) "Enviando com segurança…" else "Enviar informações ao suporte") }
        }
        if (history.isNotEmpty()) {
            item { HistoryHeader() }
            // At most 20 history entries are shown, for example the first 20 of 35, in the order
            // the caller supplied.
            val visibleHistory = history.take(20)
            // The "history-" prefix keeps these keys apart from the incident keys above, since one
            // incident id can appear in both lists.
            items(visibleHistory.size, key = { "history-${visibleHistory[it].id}" }) { HistoryRow(visibleHistory[it]) }
        }
    }
}

@Composable
fun HealthSummaryCard(openIncidents: List<DiagnosticIncident>, onOpen: () -> Unit) {
    // An empty list gives null here, which selects the all-clear color, title and message below.
    val topIncident = openIncidents.firstOrNull()
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (topIncident == null) {
                MaterialTheme.colorScheme.tertiaryContainer
            } else if (topIncident.diagnosis.severity == IncidentSeverity.ACTION_REQUIRED) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.primaryContainer
            },
        ),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(if (topIncident == null) "Tudo funcionando ✓" else "Algo precisa de atenção", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            // The first incident's user message is capped at two lines; without an incident, a
            // fixed all-clear sentence is shown.
            Text(topIncident?.diagnosis?.userMessagePtBr ?: "Nenhum problema encontrado.", fontSize = 11.sp, maxLines = 2)
        }
    }
}
