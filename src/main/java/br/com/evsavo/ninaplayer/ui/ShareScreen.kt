/*
 * Builds the Compose screen that pairs this device with another NinaPlayer and lets the user pull
 * music from the other device's catalog. Pairing goes one of two ways: host() leads to an INVITE
 * message whose URI is drawn as a QR code, or the camera scans the other device's code and passes
 * it to join(). Every engine message arrives as a JSON string on a listener. The listener maps it
 * onto the screen's remembered state, and that state decides which card sections and catalog lists
 * are shown. Rows for remote playlists and tracks use ShareReconciler to count what is already
 * local, and they send requests back through the same client.
 */
package br.com.evsavo.ninaplayer.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.share.ShareCatalogManifest
import br.com.evsavo.ninaplayer.core.share.SharePlaylistManifest
import br.com.evsavo.ninaplayer.core.share.ShareReconciler
import br.com.evsavo.ninaplayer.core.share.ShareTrackManifest
import br.com.evsavo.ninaplayer.share.QrScannerView
import br.com.evsavo.ninaplayer.share.ShareEngineClient
import br.com.evsavo.ninaplayer.share.ShareJsonCodec
import br.com.evsavo.ninaplayer.share.ShareProfileGenerated
import br.com.evsavo.ninaplayer.share.ShareQr
import org.json.JSONObject

@Composable
fun ShareScreen(
    library: LibrarySnapshot,
    client: ShareEngineClient,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so that one handler serves the whole composition; the listener posts through it
    // so state writes happen on the main thread whatever thread the client calls back on.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Everything below is plain remember state, written only by the engine listener and by button
    // callbacks, so it survives recomposition but is rebuilt if the composable leaves composition.
    var inviteUri by remember { mutableStateOf<String?>(null) }
    var remoteCatalog by remember { mutableStateOf<ShareCatalogManifest?>(null) }
    var status by remember { mutableStateOf("Aponte e confirme. O resto fica por conta do NinaPlayer.") }
    var peerAlias by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var connected by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The permission result drives scanning directly: granting opens the scanner, and denying
    // leaves it closed and shows the explanation.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scanning = granted
        if (!granted) errorMessage = "Preciso da câmera só para ler o código do outro aparelho. Você pode tentar de novo quando quiser."
    }

    // Keyed on client, so a different client instance unregisters the old listener and registers a
    // new one; onDispose also unregisters when the screen leaves composition.
    DisposableEffect(client) {
        // Engine messages are applied to the screen state on the main thread.
        val listener: (String) -> Unit = { raw ->
            mainHandler.post {
                // Any parse failure becomes the single generic error below: malformed JSON, a
                // missing "type", a missing "catalog" or "uri", or a failed catalog decode.
                // Unknown message types match no branch and change nothing.
                runCatching {
                    val msg = JSONObject(raw)
                    val type = msg.getString("type")
                    // A missing body becomes an empty object, so the opt* reads below fall back to
                    // their defaults ("" for strings, 0 for numbers) instead of throwing.
                    val body = msg.optJSONObject("body") ?: JSONObject()
                    when (type) {
                        "STATE" -> {
                            // Only the exact value CONNECTED sets connected; every other state,
                            // recognised or not, clears it. For unknown states the status text is
                            // kept as it was.
                            connected = body.optString("state") == "CONNECTED"
                            status = when (body.optString("state")) {
                                "CONNECTED" -> "Conectadas${peerAlias?.let { " com $it" } ?: ""} ♫"
                                "HANDSHAKING" -> "Conectando…"
                                "CLOSED" -> "Sessão encerrada."
                                else -> status
                            }
                        }
                        "REMOTE_CATALOG" -> {
                            // The nested catalog object is turned back into a string and handed to
                            // the codec, so decoding follows ShareJsonCodec's rules and not this
                            // parser's.
                            remoteCatalog = ShareJsonCodec.decodeCatalog(body.getJSONObject("catalog").toString())
                            status = "Escolha músicas ou playlists. Só o que estiver faltando será transferido."
                        }
                        "REMOTE_ERROR", "ERROR" -> errorMessage = body.optString("message", "O compartilhamento encontrou um problema.")
                        "PEER" -> {
                            peerAlias = body.optString("alias").takeIf { it.isNotBlank() }
                            status = "Conectadas${peerAlias?.let { " com $it" } ?: ""} ♫"
                        }
                        "PLAYLIST_RECONCILED" -> status = "${body.optString("name")}: ${body.optInt("alreadyLocal")} já estão aqui · ${body.optInt("missing")} faltando"
                        "INVITE" -> {
                            // getString throws when "uri" is absent, which lands in onFailure. A
                            // valid invite clears any earlier error and hides the start buttons.
                            inviteUri = body.getString("uri")
                            status = "Mostre este código no outro NinaPlayer."
                            errorMessage = null
                        }
                        "TRACK_READY" -> status = "${body.optString("artist")} — ${body.optString("title")} chegou ✓"
                        "PLAYLIST_READY" -> status = "${body.optString("name")} chegou inteira ✓"
                        "TRANSFER_PROGRESS" -> {
                            val bytes = body.optLong("bytes")
                            val total = body.optLong("total")
                            // Worked example: bytes=512, total=2048 gives 100*512/2048 = 25%. The
                            // Long arithmetic multiplies before dividing, the clamp keeps bytes >
                            // total at 100, and total <= 0 skips the division entirely.
                            progress = if (total <= 0) "Transferindo…" else "Transferindo… ${(100 * bytes / total).coerceIn(0, 100)}%"
                        }
                    }
                }.onFailure {
                    errorMessage = "Recebi uma resposta inesperada da sessão de compartilhamento."
                }
            }
        }
        client.addListener(listener)
        onDispose { client.removeListener(listener) }
    }

    // When the camera permission is already held, the scanner opens at once; otherwise the
    // launcher callback above decides.
    fun startScanner() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (granted) scanning = true else permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(), contentPadding = PaddingValues(bottom = 40.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Closes the engine session before leaving, so the back arrow ends any pairing
                    // or transfer and does not merely navigate away.
                    TextButton(onClick = { client.closeSession(); onClose() }) { Icon(Icons.Rounded.ArrowBack, null) }
                    Spacer(Modifier.weight(1f))
                    Text("Compartilhar músicas", color = MaterialTheme.colorScheme.onBackground, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // The two weighted spacers split the leftover width equally, so the title sits
                    // midway between the back button and this fixed 64.dp gap.
                    Spacer(Modifier.width(64.dp))
                }
            }

            item {
                Card(Modifier.fillMaxWidth().padding(horizontal = 20.dp), shape = RoundedCornerShape(28.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(if (connected) "Aparelhos conectados ♫" else "Conectar dois aparelhos", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                        Text(status, Modifier.padding(top = 7.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        progress?.let { Text(it, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
                        errorMessage?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                        // The start buttons appear only while idle: not connected, no invite shown
                        // and no scanner open. An INVITE or a scan result hides them.
                        if (!connected && inviteUri == null && !scanning) {
                            Spacer(Modifier.height(18.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                // Hosting is disabled when ShareProfileGenerated.configured is
                                // false, while "Ler código" stays enabled; both buttons clear the
                                // previous error first.
                                Button(onClick = { errorMessage = null; client.host() }, enabled = ShareProfileGenerated.configured) { Text("Mostrar código") }
                                OutlinedButton(onClick = { errorMessage = null; startScanner() }) { Text("Ler código") }
                            }
                            if (!ShareProfileGenerated.configured) Text("O compartilhamento entre aparelhos ainda não está disponível nesta versão.", Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .72f), fontSize = 11.sp)
                        }
                        // Copied into a local val so the null check below smart-casts; the
                        // delegated state property cannot be smart-cast.
                        val invite = inviteUri
                        if (invite != null && !connected) {
                            Spacer(Modifier.height(18.dp))
                            // Keyed on the invite string, so ShareQr.render runs once per URI and
                            // not on every recomposition.
                            val bitmap = remember(invite) { ShareQr.render(invite, 720) }
                            Image(bitmap.asImageBitmap(), "Código para conectar outro NinaPlayer", Modifier.size(260.dp).clip(RoundedCornerShape(22.dp)))
                            Text("O convite expira sozinho.", Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .72f), fontSize = 11.sp)
                        }
                        // The scanner closes once connected. onScanned also sets scanning to false
                        // before join, so the camera view leaves composition after the first code
                        // it reads.
                        if (scanning && !connected) {
                            Spacer(Modifier.height(16.dp))
                            Box(Modifier.fillMaxWidth().height(310.dp).clip(RoundedCornerShape(24.dp)).background(Color.Black)) {
                                QrScannerView(Modifier.fillMaxSize(), onScanned = { uri ->
                                    scanning = false
                                    errorMessage = null
                                    status = "Código lido. Conectando…"
                                    client.join(uri)
                                })
                                Text("Aponte para o código", Modifier.align(Alignment.BottomCenter).padding(14.dp), color = Color.White)
                            }
                        }
                    }
                }
            }

            // The catalog sections appear only after REMOTE_CATALOG. The "pl:" and "tr:" prefixes
            // keep playlist and track ids apart in one LazyColumn, but ids must still be unique
            // within each list, because lazy keys may not repeat.
            remoteCatalog?.let { catalog ->
                item {
                    Text("Playlists completas para a sua biblioteca", Modifier.padding(start = 22.dp, top = 18.dp, bottom = 4.dp), fontWeight = FontWeight.SemiBold)
                }
                if (catalog.playlists.isEmpty()) {
                    item { ShareEmpty("As playlists marcadas pelo outro aparelho aparecem aqui.") }
                } else {
                    items(catalog.playlists, key = { "pl:${it.remotePlaylistId}" }) { remote ->
                        SharePlaylistItem(remote, catalog, library, client)
                    }
                }
                item {
                    Text("Músicas soltas", Modifier.padding(start = 22.dp, top = 16.dp, bottom = 4.dp), fontWeight = FontWeight.SemiBold)
                }
                if (catalog.tracks.isEmpty()) {
                    item { ShareEmpty("As músicas marcadas pelo outro aparelho aparecem aqui.") }
                } else {
                    items(catalog.tracks, key = { "tr:${it.remoteTrackId}" }) { remote ->
                        ShareTrackItem(remote, library, client)
                    }
                }
            }
        }
    }
}

/**
 * Muted placeholder text shown in place of a catalog list that has no entries.
 */
@Composable
private fun ShareEmpty(text: String) = Text(text, Modifier.padding(horizontal = 22.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

/**
 * One row shared by playlist and track items; only the trailing TextButton is clickable, and
 * actionEnabled turns that button off.
 */
@Composable
private fun ShareRemoteRow(title: String, subtitle: String, action: String, actionEnabled: Boolean, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 5.dp).clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            Text("♫", color = MaterialTheme.colorScheme.primary, fontSize = 20.sp)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, fontWeight = FontWeight.Medium, maxLines = 2)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 2)
        }
        TextButton(onClick = onAction, enabled = actionEnabled) { Text(action) }
    }
}

/**
 * A remote playlist: how many of its tracks are already here, and a button that brings the rest.
 */
@Composable
private fun SharePlaylistItem(remote: SharePlaylistManifest, catalog: ShareCatalogManifest, library: LibrarySnapshot, client: ShareEngineClient) {
    // The plan is recomputed when remote, catalog or library changes; the catalog is passed
    // because reconciling a playlist needs the track entries it refers to.
    val plan = remember(remote, catalog, library) { ShareReconciler.reconcilePlaylist(library, remote, catalog) }
    // The subtitle comes from the plan counts, for example 3 local and 2 missing gives "3 já estão
    // aqui · 2 faltando". "Trazer" is always enabled and sends only the playlist id, leaving the
    // client to decide which tracks to transfer.
    ShareRemoteRow(remote.name, "${plan.alreadyLocalCount} já estão aqui · ${plan.missingCount} faltando", "Trazer", true) {
        client.requestPlaylist(remote.remotePlaylistId)
    }
}

/**
 * A remote track: it can be requested unless this library already has it.
 */
@Composable
private fun ShareTrackItem(remote: ShareTrackManifest, library: LibrarySnapshot, client: ShareEngineClient) {
    // needsTransfer decides both the label and the enabled flag: a track already in the library
    // shows "Já aqui" with a disabled button, so its request can never be sent.
    val missing = remember(remote, library) { ShareReconciler.reconcileTrack(library, remote).needsTransfer }
    ShareRemoteRow(remote.title, remote.artist, if (missing) "Receber" else "Já aqui", missing) {
        // Even a single track is sent as a one-element list, because requestTracks takes a list of
        // remote ids.
        client.requestTracks(listOf(remote.remoteTrackId))
    }
}
