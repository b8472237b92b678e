/*
 * Builds the settings screen as one scrolling list of cards and panels. Navigation and theme
 * changes are not handled here; they are passed up through the callback parameters. The
 * resume-on-launch switch is the exception: it writes straight to PlaybackPreferences. The only
 * local state is a version tap counter and a copy of the stored resume flag, both held with
 * remember. SettingsActionCard draws the shared clickable row used for the incident and sharing
 * entries.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.core.agent.LlmUsageSnapshot
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.library.DeviceMusicScanner
import br.com.evsavo.ninaplayer.player.PlaybackPreferences
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences

@Composable
fun SettingsScreen(
    settings: LlmSettingsStore,
    vault: LlmApiKeyVault,
    storage: MusicStoragePreferences,
    scanner: DeviceMusicScanner,
    library: LibrarySnapshot?,
    llmUsage: LlmUsageSnapshot,
    openIncidents: List<DiagnosticIncident>,
    themeAccent: NinaAccent,
    playbackPreferences: PlaybackPreferences,
    onThemeAccent: (NinaAccent) -> Unit,
    onHealth: () -> Unit,
    onShare: () -> Unit,
    onOpenLibrary: () -> Unit,
    onResetOnboarding: () -> Unit,
) {
    // Held with remember, so the count restarts at zero whenever this screen leaves composition
    // and comes back.
    var versionTaps by remember { mutableIntStateOf(0) }
    // The preference is read once, on first composition. After that this state is the source the
    // switch draws from, so a change made to the stored value elsewhere is not picked up while the
    // screen stays composed.
    var openLast by remember { mutableStateOf(playbackPreferences.openLastOnLaunch()) }
    // The 210 dp bottom padding lets the last card scroll well above the bottom edge instead of
    // stopping flush against it.
    LazyColumn(
        Modifier.testTag("settings_root").fillMaxSize(),
        contentPadding = PaddingValues(top = 18.dp, bottom = 210.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Text(
                "Ajustes",
                Modifier.padding(horizontal = 22.dp),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        // Each panel sits in a Column with the same 22 dp horizontal inset that the Surface cards
        // apply to themselves, so every item lines up.
        item { Column(Modifier.padding(horizontal = 22.dp)) { LlmSetupPanel(settings, vault) } }
        item { Column(Modifier.padding(horizontal = 22.dp)) { LlmUsagePanel(llmUsage) } }
        item { Column(Modifier.padding(horizontal = 22.dp)) { ThemePalettePanel(themeAccent, onThemeAccent) } }
        item {
            Surface(Modifier.fillMaxWidth().padding(horizontal = 22.dp), RoundedCornerShape(26.dp), MaterialTheme.colorScheme.surface) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Continuar de onde parei", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Ao abrir, mostra a última música e playlist na tela Tocando. O áudio só começa quando você mandar.",
                            Modifier.padding(top = 3.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The local state is set before the preference is written, so the switch
                    // redraws on the same tap whatever the store does.
                    Switch(
                        checked = openLast,
                        onCheckedChange = {
                            openLast = it
                            playbackPreferences.setOpenLastOnLaunch(it)
                        },
                    )
                }
            }
        }
        item { Column(Modifier.padding(horizontal = 22.dp)) { MusicStoragePanel(storage, scanner, onOpenLibrary = onOpenLibrary) } }
        // The card appears only when at least one incident is open, and it shows only the first
        // incident's message. Tapping it goes to onHealth, the same destination as the hidden
        // version gesture.
        if (openIncidents.isNotEmpty()) {
            item { SettingsActionCard("Algo precisa de atenção", openIncidents.first().diagnosis.userMessagePtBr, "Ver ajuda", onHealth) }
        }
        item { SettingsActionCard("Compartilhar músicas", "Envie ou receba músicas de outro NinaPlayer, sem criar uma conta.", "Abrir", onShare) }
        item {
            Surface(Modifier.fillMaxWidth().padding(horizontal = 22.dp), RoundedCornerShape(26.dp), MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Sobre o NinaPlayer", style = MaterialTheme.typography.titleMedium)
                    // With a null library each count falls back to 0, so the line reads "0 músicas
                    // · 0 playlists · 0 arquivos conhecidos".
                    val trackCount = library?.tracks?.size ?: 0
                    val playlistCount = library?.playlists?.size ?: 0
                    val assetCount = library?.assets?.size ?: 0
                    Text(
                        "$trackCount músicas · $playlistCount playlists · $assetCount arquivos conhecidos",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Seven taps on the version open the health screen.
                    Text(
                        "Versão 0.15.0-r15.3",
                        Modifier.clickable {
                            versionTaps += 1
                            // Taps one to six only raise the counter. The seventh makes it 7,
                            // which resets it to 0 before onHealth runs, so reaching the screen
                            // again takes seven fresh taps.
                            if (versionTaps >= 7) { versionTaps = 0; onHealth() }
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The lambda is passed positionally as TextButton's onClick. This screen only
                    // forwards it.
                    TextButton(onResetOnboarding) { Text("Mostrar primeira conversa novamente") }
                }
            }
        }
    }
}

@Composable
private fun SettingsActionCard(title: String, subtitle: String, action: String, onClick: () -> Unit) {
    // clickable comes after the horizontal padding in the modifier chain, so the 22 dp side
    // margins are not part of the touch area.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp).clickable(onClick = onClick),
        RoundedCornerShape(26.dp),
        MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title and subtitle all the width left after the action label.
            // This keeps the label at the end of the row even when the subtitle wraps.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(subtitle, Modifier.padding(top = 3.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Text(action, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
    }
}
