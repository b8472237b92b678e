/*
 * Shows a centred card that asks the user to allow access to audio files, with one button that
 * passes the tap to the caller's onGrant callback. The screen holds no state of its own, so
 * requesting the permission and deciding when to show or hide this screen happen in the caller.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AudioAccessRequiredScreen(onGrant: () -> Unit) {
    // The test tag lets UI tests find this gate, and the outer padding keeps the card away from
    // the screen edges.
    Box(Modifier.testTag("audio_permission_gate").fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(32.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
            Column(Modifier.padding(26.dp), verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // This empty circle in the primary container colour is only a decorative badge,
                // with no content and no click handling.
                Surface(Modifier.size(72.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {}
                Text("Vamos encontrar sua música", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                Text("O NinaPlayer precisa acessar os arquivos de áudio para mostrar pastas, artistas e playlists. A leitura acontece no aparelho e volta a ser pedida se o Android remover essa permissão.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                // Each tap calls onGrant directly, so repeated taps call it repeatedly.
                Button(onClick = onGrant, shape = RoundedCornerShape(18.dp)) { Text("Permitir acesso às músicas") }
            }
        }
    }
}
