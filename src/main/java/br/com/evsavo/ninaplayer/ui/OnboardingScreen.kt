/*
 * Runs a three-page onboarding flow in Compose: a welcome page, an assistant setup page and a
 * music library page, then hands control back through onComplete. OnboardingScreen owns the
 * current page index and draws the header, progress bar and button row around an animated content
 * area. It passes the settings store and key vault only to AgentStep, and the storage preferences
 * and scanner only to MusicStep, which hand them on to LlmSetupPanel and MusicStoragePanel. All
 * navigation goes through the button row, so the page index changes only in its click handlers.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.library.DeviceMusicScanner
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences

/**
 * The four dependencies are only passed down to the step pages and are never read here. The only
 * outward effect of this screen is the single onComplete call made from the last page.
 */
@Composable
fun OnboardingScreen(
    settings: LlmSettingsStore,
    vault: LlmApiKeyVault,
    storage: MusicStoragePreferences,
    scanner: DeviceMusicScanner,
    onComplete: () -> Unit,
) {
    // Page index, kept within 0..2. Continue increments it only while it is below 2, Back
    // decrements it only while it is above 0, and Depois sets it to 2.
    var step by remember { mutableIntStateOf(0) }
    // Latches to true before onComplete runs and is never reset, so a quick double tap on the
    // final button calls onComplete only once.
    var entering by remember { mutableStateOf(false) }
    // Read here during composition because a CompositionLocal cannot be read inside the onClick
    // lambdas below, which use it.
    val haptics = LocalHapticFeedback.current
    // The system-bar insets and padding come after background in the modifier chain, so the
    // gradient fills the whole screen, including behind the status and navigation bars, while the
    // content is inset.
    Box(
        Modifier.testTag("onboarding_root").fillMaxSize().background(
            Brush.verticalGradient(listOf(
                MaterialTheme.colorScheme.background,
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.34f),
                MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.26f),
            ))
        ).statusBarsPadding().navigationBarsPadding().padding(horizontal = 22.dp, vertical = 16.dp)
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("NinaPlayer", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // The counter is 1-based, so page index 1 shows "2/3".
                Text("${step + 1}/3", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Segment i is filled when i <= step, so on page index 1 the first two of the
                // three segments use the primary color.
                repeat(3) { i ->
                    Box(Modifier.weight(1f).height(4.dp).background(if (i <= step) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant, CircleShape))
                }
            }
            // The content lambda switches on current rather than step, so during a transition the
            // outgoing page keeps drawing itself. weight(1f) gives it all the height left between
            // the header and the button row.
            AnimatedContent(targetState = step, modifier = Modifier.weight(1f), label = "onboarding-step") { current ->
                when (current) {
                    0 -> WelcomeStep()
                    // Index 2 falls into else, and no other value can reach this when.
                    1 -> AgentStep(settings, vault)
                    else -> MusicStep(storage, scanner)
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Back is hidden on the first step. It stays clickable while animating out, so the
                // click also stops at 0.
                AnimatedVisibility(step > 0) {
                    TextButton(onClick = { if (step > 0) step -= 1 }) { Text("Voltar") }
                }
                // Takes the free width so the Depois and Continue buttons sit at the right edge
                // whether or not Back is shown.
                Spacer(Modifier.weight(1f))
                // Depois appears only on the assistant page. It jumps to the music page without
                // any key being entered and writes nothing itself.
                if (step == 1) {
                    TextButton(onClick = { step = 2 }, modifier = Modifier.testTag("onboarding_defer_provider")) { Text("Depois") }
                    Spacer(Modifier.width(6.dp))
                }
                // Haptic feedback fires on every tap, including the final one and taps ignored by
                // the entering guard. The label switches to the entry text on the last page,
                // matching the branch that calls onComplete.
                Button(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        if (step < 2) step += 1
                        else if (!entering) { entering = true; onComplete() }
                    },
                    modifier = Modifier.testTag("onboarding_continue"),
                    shape = RoundedCornerShape(18.dp),
                    contentPadding = PaddingValues(horizontal = 22.dp, vertical = 13.dp),
                    content = { Text(if (step == 2) "Entrar no NinaPlayer ♫" else "Continuar") },
                )
            }
        }
    }
}

@Composable
private fun WelcomeStep() {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        NinaArtwork("NinaPlayer", Modifier.width(210.dp).height(210.dp), "♥")
        Text("Música do seu jeito.", Modifier.padding(top = 28.dp), style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        Text(
            "Peça do jeito que lembrar, cole um link, abra uma playlist ou só aperte play. O resto fica nos bastidores.",
            Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The three promise rows share one rounded, slightly translucent surface, so the gradient
        // behind the screen shows through.
        Surface(Modifier.padding(top = 24.dp), shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f)) {
            Column {
                OnboardingPromise("♬", "Um toque e tem música tocando")
                OnboardingPromise("◉", "O player acompanha o papo sem virar bagunça")
                OnboardingPromise("+", "Você conecta recursos quando quiser")
            }
        }
    }
}

@Composable
private fun AgentStep(settings: LlmSettingsStore, vault: LlmApiKeyVault) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Text("Uma companhia para a música", style = MaterialTheme.typography.headlineMedium)
        Text(
            "A Nina monta playlists, entende pedidos meio vagos, pesquisa quando precisa e conversa sobre o que está tocando.",
            Modifier.padding(top = 8.dp, bottom = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Passes the settings store and key vault through unchanged, with a fixed true as the
        // third argument, the same as MusicStoragePanel gets in MusicStep.
        LlmSetupPanel(settings, vault, true)
        Text(
            "A chave fica protegida pelo Android. Você também pode deixar isso para depois.",
            Modifier.padding(horizontal = 6.dp).padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun MusicStep(storage: MusicStoragePreferences, scanner: DeviceMusicScanner) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Text("Sua biblioteca já conta", style = MaterialTheme.typography.headlineMedium)
        Text(
            "O NinaPlayer olha primeiro o que já está no aparelho. Downloads novos vão para Music/MP3 por padrão, ou para a pasta que você escolher.",
            Modifier.padding(top = 8.dp, bottom = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The storage preferences and scanner reach no other page, and nothing from this panel is
        // read back by OnboardingScreen.
        MusicStoragePanel(storage, scanner, true)
    }
}
