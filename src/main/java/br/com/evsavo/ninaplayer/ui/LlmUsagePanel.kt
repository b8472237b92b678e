/*
 * Renders a full-width rounded card that summarises an LlmUsageSnapshot. With zero calls it shows
 * only a placeholder line. Otherwise it shows the call count and a button that toggles a details
 * section. The details list the input and output token totals, one row per entry of byProvider,
 * and a note when some calls reported no usage figures. Every token count goes through
 * formatTokens, so all figures share one Brazilian Portuguese number style.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.LlmUsageSnapshot

import java.text.NumberFormat
import java.util.Locale

@Composable
fun LlmUsagePanel(usage: LlmUsageSnapshot) {
    // rememberSaveable keeps the expanded state across recomposition and configuration changes
    // such as rotation, and the card starts collapsed.
    var showDetails by rememberSaveable { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text("Uso da inteligência", style = MaterialTheme.typography.titleMedium)
            // A snapshot with zero calls stops here, so the toggle, the token totals and the
            // per-provider rows never appear for it.
            if (usage.calls == 0) {
                Text(
                    "Nenhum pedido enviado ainda.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    "${usage.calls} pedidos feitos. Os detalhes de consumo ficam disponíveis para você acompanhar limites e cobranças do serviço escolhido.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                TextButton(onClick = { showDetails = !showDetails }) {
                    Text(if (showDetails) "Ocultar consumo" else "Ver detalhes de consumo")
                }

                if (showDetails) {
                    Text(
                        "${formatTokens(usage.inputTokens)} unidades para entender pedidos · ${formatTokens(usage.outputTokens)} para criar respostas",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    usage.byProvider.forEach { providerUsage ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Falls back to the raw providerId when BuiltInLlmProviders.byId
                            // returns null, so a provider missing from that registry still gets a
                            // row. The weight gives the name all leftover width, which pushes the
                            // token count to the row's end.
                            Text(
                                text = BuiltInLlmProviders.byId(providerUsage.providerId)?.displayName ?: providerUsage.providerId,
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                "${formatTokens(providerUsage.totalTokens)} unidades",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }

                    // Shown only when some calls came back without metrics. For example, 10 calls
                    // with 7 measured prints 3, and the guard keeps the subtraction from ever
                    // going negative.
                    if (usage.callsWithMetrics < usage.calls) {
                        Text(
                            "Em ${usage.calls - usage.callsWithMetrics} pedido(s), o serviço não informou a quantidade usada.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Groups digits with the pt-BR separator, so 1234567 becomes 1.234.567. A new formatter is built
 * on each call.
 */
private fun formatTokens(value: Long): String =
    NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(value)
