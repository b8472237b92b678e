/*
 * A Compose card that takes a free-text music request, runs it through submitMusicRequest on a
 * coroutine, and then shows the reply with buttons to play or enqueue the playlist that comes
 * back. Its state lives in five remembered MutableState holders. The composable reads and writes
 * them through delegated vars, while the raw holders go to the suspend helpers so they can write
 * results after the click lambda has returned. The busy flag locks both the text field and the
 * send button until a helper clears it. Editing the text wipes any earlier reply and playlist.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.player.PlayerConnection
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator
import kotlinx.coroutines.launch

/**
 * Panel where the user types a music request and gets a generated playlist to play or enqueue.
 */
@Composable
fun MusicRequestPanel(
    library: LibrarySnapshot?,
    player: PlayerConnection,
    coordinator: PlayerQueueCoordinator,
    playlistIntelligence: PlaylistIntelligenceCoordinator,
    agentReady: Boolean,
    onConfigureAgent: () -> Unit,
    onOpenPlaylist: ((PlaylistId) -> Unit)? = null,
    inputTestTag: String = "music_request"
) {
    // Each piece of state is kept twice, as a holder and as a delegated var over it. The var
    // serves this composable, and the holder is what gets passed to the suspend helpers, which
    // keep running after recomposition.
    val promptState = remember { mutableStateOf("") }
    var prompt by promptState
    val replyState = remember { mutableStateOf<String?>(null) }
    var reply by replyState
    val readyPlaylistState = remember { mutableStateOf<Playlist?>(null) }
    var readyPlaylist by readyPlaylistState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // This composable never writes placeholderTurn; its holder only goes to submitMusicRequest.
    // Any change to it both rotates the placeholder text and re-keys learnedPrompts.
    val placeholderTurnState = remember { mutableStateOf(0) }
    val placeholderTurn by placeholderTurnState
    // Coroutines started from this scope are cancelled when the panel leaves composition, so a
    // request still in flight stops with it.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val context = LocalContext.current
    // Suggestions are reloaded when the context, the track count or the placeholder turn changes.
    val learnedPrompts = remember(context, library?.tracks?.size, placeholderTurn) {
        NinaPromptMemory(context).suggestions()
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(32.dp),
        color = Color.Transparent
    ) {
        // The transparent Surface clips the content to its 32dp rounded shape. That lets this
        // three-colour gradient show through, with its alpha fading from 0.92 to 0.72 to 0.58
        // across the container colours.
        Box(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.92f),
                            MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.72f),
                            MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.58f)
                        )
                    )
                )
                .padding(20.dp)
        ) {
            Column {
                Text("O que vamos ouvir?", style = MaterialTheme.typography.headlineMedium)
                // The subtitle depends on agentReady: a greeting once online requests are set up,
                // otherwise a hint that only music already on the device can be asked for.
                Text(
                    if (agentReady) NinaMood.greeting() else "Peça algo que já esteja no aparelho. Para buscar músicas novas, ative os pedidos online.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 5.dp, bottom = 14.dp)
                )
                // Input is cut to 4,000 characters, so pasting 5,000 keeps the first 4,000. The
                // field stays disabled while there is no library or a request is running.
                OutlinedTextField(
                    value = prompt,
                    onValueChange = {
                        prompt = it.take(4_000)
                        reply = null
                        readyPlaylist = null
                    },
                    modifier = Modifier
                        .testTag(inputTestTag)
                        .fillMaxWidth(),
                    enabled = library != null && !busy,
                    placeholder = { Text(NinaMood.placeholder(library, placeholderTurn, learnedPrompts)) },
                    shape = RoundedCornerShape(22.dp),
                    singleLine = false,
                    maxLines = 5,
                    minLines = 2
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The shortcut for setting up online requests appears only while agentReady is
                    // false.
                    if (!agentReady) {
                        TextButton(onClick = onConfigureAgent) { Text("Pedidos online") }
                    }
                    // The button is enabled on isNotBlank, and the click sends the trimmed text.
                    // For example, "  rock " is sent as "rock", while "   " never enables the
                    // button. The click repeats the library and busy checks because a second tap
                    // can arrive before recomposition has disabled the button.
                    Button(
                        onClick = {
                            val text = prompt.trim()
                            if (text.isNotEmpty() && library != null && !busy) {
                                haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
                                // busy is set before the coroutine starts, so the field and button
                                // lock in the same frame. Clearing reply also starts hiding the
                                // old answer.
                                busy = true
                                reply = null
                                readyPlaylist = null
                                // The request's reply, its playlist and the unlocking of the input are
                                // all set by submitMusicRequest.
                                scope.launch {
                                    submitMusicRequest(text, player, haptics, playlistIntelligence, replyState, readyPlaylistState, coordinator, promptState, placeholderTurnState, busyState)
                                }
                            }
                        },
                        enabled = prompt.isNotBlank() && library != null && !busy,
                        shape = RoundedCornerShape(18.dp)
                    ) {
                        // While busy, a small spinner replaces the label, and the button stays
                        // disabled.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("Ouvir ✦")
                        }
                    }
                }
                // AnimatedVisibility keeps composing its content during the exit animation, after
                // reply has already become null. orEmpty shows an empty string in that case rather
                // than failing.
                AnimatedVisibility(visible = reply != null) {
                    Column(modifier = Modifier.padding(top = 12.dp)) {
                        Text(
                            reply.orEmpty(),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Copying readyPlaylist into a local lets the null check smart-cast. It
                        // also pins the two pill lambdas to this playlist, even if the state
                        // changes later.
                        val playlist = readyPlaylist
                        if (playlist != null) {
                            Row(
                                modifier = Modifier.padding(top = 9.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // "Ouvir agora" is drawn selected, so it is the highlighted choice
                                // next to the enqueue pill. onOpenPlaylist is forwarded even when
                                // null.
                                NinaPill(
                                    text = "▶ Ouvir agora",
                                    selected = true,
                                    onClick = {
                                        // Plays the playlist, then opens it through onOpenPlaylist.
                                        scope.launch { playPlaylistAndOpen(player, playlist, onOpenPlaylist, coordinator) }
                                    }
                                )
                                // queuePlaylistReply is given the reply holder so it can replace
                                // the text shown above with its own message.
                                NinaPill(
                                    text = "＋ Enfileirar",
                                    onClick = {
                                        // Adds the playlist after the current queue and says how many entered.
                                        scope.launch { queuePlaylistReply(player, coordinator, playlist, replyState) }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
