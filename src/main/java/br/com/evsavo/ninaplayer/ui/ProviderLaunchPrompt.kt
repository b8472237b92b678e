/*
 * Shows a dialog that asks the user to set up an AI provider. The shared setup panel sits between
 * an explanatory line and a note that music already on the device plays without a key. The only
 * button and an outside tap both call onDismiss, and the same callback is also handed to the
 * panel, so the dialog's owner gets one signal whether the user skips or the panel calls it.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore

/**
 * First-run dialog for picking an AI provider and entering its key; it can be
 * dismissed without setting anything up.
 */
@Composable
fun ProviderLaunchPrompt(settings: LlmSettingsStore, vault: LlmApiKeyVault, onDismiss: () -> Unit) {
    // The dismiss button fills the confirm slot, so there is no separate confirm action. The test
    // tags on the dialog and the button let UI tests find them.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("provider_prompt_dismiss"),
                content = { Text(text = "Agora não") },
            )
        },
        modifier = Modifier.testTag("provider_launch_prompt"),
        title = { Text("Conecte um assistente de IA para conversar sobre a música") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Escolha o serviço e cole a chave. Depois disso, você pode pedir músicas e conversar sobre o que estiver tocando.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                // The arguments are passed by position; what the true flag means is decided inside
                // LlmSetupPanel.
                LlmSetupPanel(
                    settings,
                    vault,
                    true,
                    onDismiss,
                )
                Text(
                    text = "Mesmo sem uma chave, você pode ouvir tudo o que já estiver neste aparelho.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        },
    )
}
