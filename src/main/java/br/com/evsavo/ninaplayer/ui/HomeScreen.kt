/*
 * Builds the home screen as one scrolling lazy column. It holds a header with the music request
 * panel, optional banners for open diagnostic incidents and listen-later reminders, a resume card
 * for the playlist the player is on, a row of other playlists, and a library summary card. Its
 * data comes from a LibrarySnapshot, which may be null, and from the player's state, and a
 * playlist counts as current when its id value equals player.state.playlistId. A tap that plays a
 * playlist builds the queue on the IO dispatcher, passes it to player.playQueue and then calls
 * onOpenPlayer, in that order, inside a coroutine tied to the composition.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.library.ListenLaterContract
import br.com.evsavo.ninaplayer.player.PlayerConnection
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HomeScreen(
    library: LibrarySnapshot?,
    player: PlayerConnection,
    coordinator: PlayerQueueCoordinator,
    playlistIntelligence: PlaylistIntelligenceCoordinator,
    openIncidents: List<DiagnosticIncident>,
    agentReady: Boolean,
    listenLaterReminderCount: Int,
    onOpenPlayer: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenSettings: () -> Unit,
    onHealth: () -> Unit,
    onShare: () -> Unit,
    onOpenPlaylist: (PlaylistId) -> Unit = {},
) {
    // Coroutines launched from this scope are cancelled when HomeScreen leaves the composition, so
    // a queue build still running at that point never reaches playQueue.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val playlists = library?.playlists.orEmpty()
    // Maps track id to artwork uri and is rebuilt only when a different library instance arrives.
    // If two assets share a trackId, associate keeps the later one, and a null library gives an
    // empty map.
    val artworkByTrack = remember(library) { library?.assets.orEmpty().associate { it.trackId to it.uri } }
    // Null when the player has no playlist id or when that id is missing from the snapshot, and
    // then the resume card is skipped.
    val currentPlaylist = playlists.firstOrNull { it.id.value == player.state.playlistId }
    val listenLaterPlaylist = playlists.firstOrNull { it.id == ListenLaterContract.PLAYLIST_ID }
    // Excludes the current playlist and puts the newest first, ranked by update time, then
    // creation time, then 0. For example, A updated at 300, B created at 500 with no update and C
    // with neither give B, A, C. At most 8 are kept.
    val recent = playlists.filterNot { it.id == currentPlaylist?.id }
        .sortedByDescending { it.updatedAtEpochMillis ?: it.createdAtEpochMillis ?: 0L }
        .take(8)

    LazyColumn(
        modifier = Modifier.testTag("home_root").fillMaxSize(),
        contentPadding = PaddingValues(top = 18.dp, bottom = 210.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 22.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text("NinaPlayer", style = MaterialTheme.typography.headlineLarge)
                        Text(
                            "Sua música, do jeito que você pedir.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // ShareGlyph is a bare Canvas with no text, so the semantics modifier is what
                    // gives screen readers a label for this button.
                    IconButton(
                        onClick = onShare,
                        modifier = Modifier.semantics { contentDescription = "Compartilhar músicas" },
                    ) { ShareGlyph(Modifier.size(24.dp)) }
                }
                Spacer(Modifier.height(20.dp))
                // The arguments are positional, so their order must match MusicRequestPanel's
                // parameter list.
                MusicRequestPanel(
                    library,
                    player,
                    coordinator,
                    playlistIntelligence,
                    agentReady,
                    onOpenSettings,
                    onOpenPlaylist,
                    inputTestTag = "home_prompt",
                )
            }
        }

        // Only the first incident's message is shown, however many are open, and tapping anywhere
        // on the banner goes to onHealth.
        if (openIncidents.isNotEmpty()) {
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp)
                        .clickable(onClick = onHealth),
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = .68f),
                ) {
                    Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "♡",
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 21.sp,
                        )
                        Column(Modifier.weight(1f).padding(horizontal = 11.dp)) {
                            Text(
                                openIncidents.first().diagnosis.userMessagePtBr,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp,
                            )
                            Text(
                                "Sua fila e sua biblioteca continuam protegidas.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Text(
                            "Ver ajuda",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // Needs both a positive reminder count from the caller and a listen-later playlist present
        // in the snapshot. The count shown is the caller's number, not the playlist's entry count.
        if (listenLaterReminderCount > 0 && listenLaterPlaylist != null) {
            item {
                // The lambda is remembered with every value it captures as a key, so a new
                // playlist or player rebuilds it instead of leaving it to act on the old ones.
                val onClick = remember(
                    haptics,
                    scope,
                    player,
                    coordinator,
                    onOpenPlayer,
                    listenLaterPlaylist,
                ) {
                    {
                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        scope.launch {
                            // Building the queue runs on the IO dispatcher. Only the queue is
                            // taken from the result, and playQueue then runs back in the scope's
                            // own context.
                            val queue = withContext(Dispatchers.IO) {
                                buildPlaylistQueueResult(coordinator, listenLaterPlaylist)
                            }.queue
                            player.playQueue(queue, true)
                            // The player is opened only after playQueue has been called, so it
                            // opens with the new queue loaded.
                            onOpenPlayer()
                        }
                        // scope.launch returns a Job, so the trailing Unit keeps the lambda's type
                        // as () -> Unit for clickable.
                        Unit
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp)
                        .clickable(onClick = onClick),
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = .62f),
                ) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("♡", color = MaterialTheme.colorScheme.primary, fontSize = 22.sp)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(
                                "Ouvir depois · $listenLaterReminderCount",
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                "Lembretes guardados no aparelho",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Text(
                            "Tocar",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        if (currentPlaylist != null) {
            item {
                NinaSectionTitle("Retomar")
            }
            item {
                // Artwork comes from the first entry only. It is null for an empty playlist or
                // when that track has no asset, and the artwork then falls back to its glyph.
                val entry = currentPlaylist.entries.firstOrNull()
                val artwork = entry?.let { artworkByTrack[it.trackId] }
                // The keys cover every captured value, so the click always checks the current
                // player state and playlist.
                val onClick = remember(player, currentPlaylist, onOpenPlayer, haptics, scope, coordinator) {
                    {
                        // Already queued: just reopen the player instead of rebuilding the queue.
                        if (player.state.playlistId == currentPlaylist.id.value && player.state.queueSize > 0) {
                            // Reopens without rebuilding only when the player is on this same
                            // playlist and its queue is non-empty. With an empty queue, the card
                            // rebuilds and replays the playlist. This path gives no haptic
                            // feedback.
                            onOpenPlayer()
                        } else {
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            scope.launch {
                                val queue = withContext(Dispatchers.IO) {
                                    buildPlaylistQueueResult(coordinator, currentPlaylist)
                                }.queue
                                player.playQueue(queue, true)
                                onOpenPlayer()
                            }
                        }
                        Unit
                    }
                }
                PlaylistHero(currentPlaylist, artwork, onClick)
            }
        }

        // The title depends on recent alone. If the only playlist is the current one, recent is
        // empty, so this shows "Suas playlists" with its subtitle while the row below has no
        // tiles.
        item {
            NinaSectionTitle(
                title = if (recent.isEmpty()) "Suas playlists" else "Ouvir de novo",
                subtitle = if (recent.isEmpty()) "As playlists criadas por conversa aparecem aqui" else null,
                action = {
                    TextButton(onClick = onOpenLibrary) { Text("Ver tudo") }
                },
            )
        }

        // When currentPlaylist is null, recent holds up to 8 of all playlists. Both being empty
        // therefore means the snapshot has no playlists at all.
        if (recent.isEmpty() && currentPlaylist == null) {
            item {
                NinaEmptyState(
                    "♫",
                    "A home era para tocar música.",
                    "Você ainda não tem playlist. Peça uma mistura, artista, pasta ou humor na conversa.",
                )
            }
        } else {
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // With no current playlist, the row uses the first 8 in snapshot order rather
                    // than the date-sorted recent list.
                    val list = if (currentPlaylist != null) recent else playlists.take(8)
                    // Keying by id value keeps each tile's state with its playlist when the order
                    // changes. Lazy list keys must be unique, so two playlists with the same id
                    // value cannot both appear.
                    items(list.size, key = { list[it].id.value }) { index ->
                        val playlist = list[index]
                        // Unlike the banner and resume card, this tile click always rebuilds the
                        // queue and plays it, even if the player is already on this playlist.
                        PlaylistTile(
                            playlist = playlist,
                            artworkUri = playlist.entries.firstOrNull()?.let { artworkByTrack[it.trackId] },
                            onClick = {
                                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                scope.launch {
                                    val queue = withContext(Dispatchers.IO) {
                                        buildPlaylistQueueResult(coordinator, playlist)
                                    }.queue
                                    player.playQueue(queue, true)
                                    onOpenPlayer()
                                }
                            },
                        )
                    }
                }
            }
        }

        item {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 16.dp)
                    .clickable(onClick = onOpenLibrary),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp,
            ) {
                Row(
                    modifier = Modifier.padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed stableKey "library" gives this card the same fallback artwork
                    // every time, separate from any playlist id.
                    NinaArtwork(
                        stableKey = "library",
                        modifier = Modifier.size(62.dp),
                        fallbackGlyph = "♪",
                    )
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(horizontal = 14.dp),
                    ) {
                        Text("Sua biblioteca", style = MaterialTheme.typography.titleMedium)
                        // Shows 0 tracks while the library is null.
                        val tracks = library?.tracks?.size ?: 0
                        Text(
                            "${tracks} músicas · ${playlists.size} playlists · pastas e artistas",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text(
                        "›",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 28.sp,
                    )
                }
            }
        }
    }
}

/**
 * The whole surface is the click target, and what a tap does is left entirely to the caller's
 * onClick. Long names wrap to two lines and are then ellipsized.
 */
@Composable
private fun PlaylistHero(playlist: Playlist, artworkUri: String?, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(30.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Positional arguments in the same order as the named call on the library card: stable
            // key, modifier, fallback glyph, then the artwork uri.
            NinaArtwork(playlist.id.value, Modifier.size(92.dp), "♫", artworkUri)
            Column(Modifier.weight(1f).padding(horizontal = 15.dp)) {
                Text(
                    playlist.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "${playlist.entries.size} músicas · ${playlistModeLabel(playlist)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Toque para abrir",
                    Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun ShareGlyph(modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.primary
    // Node positions are fractions of the canvas, so the icon scales with its size. At 24dp the
    // left node sits at (6, 12) and the others at (18, 5.76) and (18, 18.24).
    Canvas(modifier) {
        val left = Offset(size.width * .25f, size.height * .5f)
        val top = Offset(size.width * .72f, size.height * .24f)
        val bottom = Offset(size.width * .72f, size.height * .76f)

        // Stroke width and circle radius are both derived from the width alone. At 24dp this gives
        // a stroke of about 2.16dp and a radius of about 3.12dp.
        drawLine(color, left, top, strokeWidth = size.width * .09f)
        drawLine(color, left, bottom, strokeWidth = size.width * .09f)
        // The circles are drawn after the lines, so they cover the line ends at each node.
        listOf(left, top, bottom).forEach { drawCircle(color, radius = size.width * .13f, center = it) }
    }
}

@Composable
private fun PlaylistTile(playlist: Playlist, artworkUri: String?, onClick: () -> Unit) {
    // The fixed tile size keeps every card in the row the same height, whatever the playlist name
    // or artwork.
    Card(
        modifier = Modifier.size(166.dp, 190.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(Modifier.padding(10.dp)) {
            NinaArtwork(
                playlist.id.value,
                Modifier.fillMaxWidth().height(112.dp),
                "♫",
                artworkUri,
            )
            Text(
                playlist.name,
                Modifier.padding(start = 3.dp, top = 10.dp, end = 3.dp),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows the entry count with the mode label, without the word used on the hero card,
            // to fit the narrow tile.
            Text(
                "${playlist.entries.size} · ${playlistModeLabel(playlist)}",
                Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Matches on the enum constant's name as a string, so any mode other than DYNAMIC or HYBRID,
 * including a renamed constant, falls to the "lista pronta" label.
 */
private fun playlistModeLabel(playlist: Playlist): String = when (playlist.mode.name) {
    "DYNAMIC" -> "se atualiza sozinha"
    "HYBRID" -> "completa novas músicas"
    else -> "lista pronta"
}
