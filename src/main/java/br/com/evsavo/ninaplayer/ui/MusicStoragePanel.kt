package br.com.evsavo.ninaplayer.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.evsavo.ninaplayer.library.DeviceMusicScanner
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences
import br.com.evsavo.ninaplayer.storage.StorageTreeGrant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Where new music goes (Music/MP3 or a folder picked through the system), and a scan of the
 * device and of that folder.
 */
@Composable
fun MusicStoragePanel(
    storage: MusicStoragePreferences,
    scanner: DeviceMusicScanner,
    compact: Boolean = false,
    onOpenLibrary: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var destination by remember { mutableStateOf(storage.destination()) }
    var status by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }

    fun scan() {
        scanning = true
        status = "Procurando músicas…"
        scope.launch {
            status = runCatching {
                withContext(Dispatchers.IO) {
                    val found = scanner.scanMediaStore().observedAssets
                    val tree = (destination as? MusicStoragePreferences.Destination.SafTree)?.let { scanner.scanSafTree(it.uri).observedAssets } ?: 0
                    found + tree
                }
            }.fold({ "$it arquivos de música encontrados ✓" }, { "Não consegui ler as músicas agora." })
            scanning = false
        }
    }

    val treePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            StorageTreeGrant.persist(context.contentResolver, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            storage.setSafTree(uri)
            destination = storage.destination()
            scan()
        }
    }

    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(26.dp), MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(if (compact) 16.dp else 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Pasta de músicas", style = MaterialTheme.typography.titleMedium)
            Text(
                when (val current = destination) {
                    MusicStoragePreferences.Destination.DefaultMusicMp3 -> "Músicas novas vão para ${MusicStoragePreferences.DEFAULT_RELATIVE_PATH}"
                    is MusicStoragePreferences.Destination.SafTree -> "Músicas novas vão para a pasta escolhida: ${current.uri.lastPathSegment}"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NinaPill("Escolher pasta") { treePicker.launch(null) }
                if (destination is MusicStoragePreferences.Destination.SafTree) {
                    NinaPill("Usar ${MusicStoragePreferences.DEFAULT_RELATIVE_PATH}") {
                        storage.useDefault()
                        destination = storage.destination()
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NinaPill(if (scanning) "Procurando…" else "Procurar músicas", selected = true) { if (!scanning) scan() }
                if (!compact) NinaPill("Ver biblioteca", onClick = onOpenLibrary)
            }
        }
    }
}
