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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One pill per accent; the chosen one is shown selected and the choice goes to [onAccent].
 */
@Composable
fun ThemePalettePanel(accent: NinaAccent, onAccent: (NinaAccent) -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(26.dp), MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Cor do NinaPlayer", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NinaAccent.entries.forEach { entry ->
                    NinaPill(entry.label, selected = entry == accent) { onAccent(entry) }
                }
            }
        }
    }
}
