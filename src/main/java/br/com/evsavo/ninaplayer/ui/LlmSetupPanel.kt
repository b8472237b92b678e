/*
 * Shows a card where the user picks a built-in LLM provider and pastes an access key for it. The
 * provider selection lives in Compose state, seeded once from the settings store. Tapping a chip
 * changes that selection, but it is saved only when the vault already holds a key for that
 * provider. The Configurar button writes the key to the vault, saves the selection, resumes
 * cataloguing and calls onSaved, in that order. The typed key and the feedback text are tied to
 * the shown provider, and a toggle reveals that provider's model details.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.catalog.CatalogScheduler
import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.LlmProviderProfile
import br.com.evsavo.ninaplayer.core.agent.LlmSelection

/**
 * Configuração amigável do "cérebro" dos pedidos por conversa.
 * A pessoa escolhe um serviço e cola UMA chave; detalhes técnicos ficam
 * atrás de "Detalhes".
 */
@Composable
fun LlmSetupPanel(
    settings: LlmSettingsStore,
    vault: LlmApiKeyVault,
    compact: Boolean = false,
    onSaved: () -> Unit = {},
) {
    // The context is read here during composition because the button's click lambda, which needs
    // it for CatalogScheduler, cannot read a composition local itself.
    val context: Context = LocalContext.current
    // Loaded once when the panel enters composition, so later writes to the store from elsewhere
    // do not refresh this state.
    var selection by remember { mutableStateOf(settings.load()) }

    // "Custom" é avançado — fica de fora do seletor simples.
    val providers = remember { BuiltInLlmProviders.all.filter { it.id != "custom" } }

    // When byId returns null for the stored providerId, the first provider in the filtered list is
    // shown and acted on, while selection keeps the unknown id.
    val profile: LlmProviderProfile = BuiltInLlmProviders.byId(selection.providerId) ?: providers.first()
    // Keyed on the shown provider's id, so switching chips discards any half-typed key and it
    // cannot be saved under another provider.
    var apiKeyInput by remember(profile.id) { mutableStateOf("") }
    // Also reset on a provider switch, so a saved message from one provider is not shown for the
    // next.
    var feedback by remember(profile.id) { mutableStateOf<String?>(null) }
    // Not keyed, so the details stay open or closed across provider switches.
    var showDetails by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(if (compact) 16.dp else 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column {
                Text("Pedidos e conversas", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Escolha o serviço e cole a chave de acesso. O NinaPlayer usa as melhores configurações automaticamente.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Seletor de serviço (somente provedores suportados)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stable id key keeps each chip's identity and selected look tied to its
                // provider rather than its position.
                items(providers, key = { it.id }) { provider ->
                    FilterChip(
                        selected = provider.id == profile.id,
                        onClick = {
                            // The provider's models follow from the default frontier policy.
                            val next = LlmSelection(providerId = provider.id)
                            selection = next
                            // Só persiste a troca se já houver chave para o serviço.
                            if (vault.has(provider.id)) settings.save(next)
                            feedback = null
                        },
                        label = { Text(provider.displayName) },
                    )
                }
            }

            // Chave: campo único + Configurar
            OutlinedTextField(
                value = apiKeyInput,
                onValueChange = { apiKeyInput = it; feedback = null },
                label = { Text("Chave de acesso") },
                placeholder = { Text(if (vault.has(profile.id)) "Cole outra chave para substituir" else "Cole sua chave") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier.testTag("llm_api_key").fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A non-null feedback message wins; otherwise the text reflects whether the vault
                // already holds a key for the shown provider, checked on every recomposition.
                Text(
                    text = feedback
                        ?: if (vault.has(profile.id)) "Chave salva e pronta para usar ✓"
                        else "A chave é fornecida pelo serviço escolhido.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f).padding(top = 9.dp),
                )
                // Enabled only when the input has a non-whitespace character, and the click trims
                // it before storing, so "  abc " is saved as "abc".
                Button(
                    onClick = {
                        val apiKey = apiKeyInput.trim()
                        if (apiKey.isNotEmpty()) {
                            // The key is stored before the selection is saved under the shown
                            // provider's id, so a persisted selection written here always has a
                            // key in the vault.
                            vault.put(profile.id, apiKey)
                            // Copying with profile.id replaces an unknown stored id with the
                            // provider actually shown, and it keeps the selection's other fields.
                            settings.save(selection.copy(providerId = profile.id))
                            // This clears the field directly, so onValueChange does not run, and
                            // the success message set next stays visible.
                            apiKeyInput = ""
                            feedback = "Chave salva e protegida ✓"
                            // Retoma a catalogação com o serviço recém-configurado.
                            CatalogScheduler.resumeAfterProviderChange(context)
                            // Runs only after a non-empty key is stored and the selection is
                            // saved.
                            onSaved()
                        }
                    },
                    enabled = apiKeyInput.isNotBlank(),
                    shape = RoundedCornerShape(16.dp),
                ) { Text("Configurar") }
            }

            // Only flips local state and does not touch settings or the vault.
            TextButton(onClick = { showDetails = !showDetails }) {
                Text(if (showDetails) "Ocultar detalhes" else "Detalhes")
            }
            if (showDetails) {
                // The result reads like "Modelo usado: X · pode pesquisar na internet", and the
                // suffix appears only when the profile supports native web search.
                Text(
                    "Modelo usado: ${profile.frontierModel}" +
                        if (profile.supportsNativeWebSearch) " · pode pesquisar na internet" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
