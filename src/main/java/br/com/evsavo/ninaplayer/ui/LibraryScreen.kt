/*
 * Renders the library screen as one scrolling Compose list. A header holds mode chips and a search
 * field, and below it is a section picked by the current mode: playable tracks, playlists,
 * folders, artists, catalog tags or download jobs. A track counts as playable only when the
 * snapshot has a local asset for it, and search narrows that set. Tapping a track, the all-tracks
 * row or a playlist builds a queue through the queue coordinator on the IO dispatcher, passes it
 * to the player connection and then calls onOpenPlayer. The shared `opening` state decides which
 * row shows a spinner while that work runs.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.download.DownloadJob
import br.com.evsavo.ninaplayer.core.download.DownloadJobState
import br.com.evsavo.ninaplayer.core.download.DownloadPauseReason
import br.com.evsavo.ninaplayer.core.library.LibrarySearch
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.LibraryViewBuilder
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.download.DownloadCoordinator
import br.com.evsavo.ninaplayer.player.PlayerConnection
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null library means data is still loading. pendingByPlaylist is keyed by the playlist id's
 * string value. onOpenPlayer receives true when a playlist was opened and false for track queues.
 */
@Composable
fun LibraryScreen(
    library: LibrarySnapshot?,
    catalog: Map<TrackId, CatalogTrackProfile>,
    player: PlayerConnection,
    coordinator: PlayerQueueCoordinator,
    downloadJobs: List<DownloadJob> = emptyList(),
    downloadCoordinator: DownloadCoordinator? = null,
    pendingByPlaylist: Map<String, Int> = emptyMap(),
    onPlaylistOpened: (PlaylistId) -> Unit = {},
    onOpenPlayer: (Boolean) -> Unit
) {
    // Held with plain remember, so mode, query and opening last across recompositions but are not
    // saved when the screen is recreated.
    var mode by remember { mutableStateOf(LibraryMode.TRACKS) }
    var query by remember { mutableStateOf("") }
    // Key of the row being prepared, or null when idle. The key is a track title for a single
    // track, the literal "Todas as músicas" for the all-tracks row, or a playlist id value. Rows
    // show their spinner by comparing their own key against it.
    var opening by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Recomputed only when the library reference changes. It stays null while the library is null,
    // so the folder and artist sections fall back to empty lists.
    val view = remember(library) { library?.let(LibraryViewBuilder::device) }
    // Only tracks that have a local asset can be played.
    val playableTracks = remember(library) {
        // Collects the track ids of all assets into a set, then keeps snapshot tracks in their
        // original order. Example: tracks A, B, C with assets for A and C give [A, C]. A track
        // with several assets still appears once.
        library?.assets.orEmpty()
            .mapTo(HashSet()) { it.trackId }
            .let { ids -> library?.tracks.orEmpty().filter { it.id in ids } }
    }
    // A blank query shows every playable track. Otherwise the search results are cut down to
    // playable ids and keep the order LibrarySearch returned.
    val visibleTracks = remember(library, query, playableTracks) {
        if (library == null || query.isBlank()) {
            playableTracks
        } else {
            // Turned into a hash set so each search hit is checked in constant time.
            val playableIds = playableTracks.map { it.id }.toHashSet()
            LibrarySearch.tracks(library, query).filter { it.id in playableIds }
        }
    }
    // With Kotlin's associate, when one track has several assets the last one wins. That asset's
    // uri is used as artwork for both track and playlist rows.
    val assetUriByTrack = remember(library) {
        library?.assets.orEmpty().associate { asset ->
            asset.trackId to asset.uri
        }
    }
    // An empty id list returns before launching, so opening never changes. Queue preparation runs
    // on Dispatchers.IO, and playQueue and onOpenPlayer run after it returns. The finally block
    // clears opening even when preparation throws or the scope is cancelled, so a spinner cannot
    // stay stuck.
    fun playTracks(name: String, trackIds: List<TrackId>, source: PlaybackQueueSourceKind) {
        if (trackIds.isEmpty()) return
        scope.launch {
            opening = name
            try {
                val result = withContext(Dispatchers.IO) {
                    coordinator.prepareTracks(name, trackIds, source, autoPlay = true)
                }
                player.playQueue(result.queue, true)
                onOpenPlayer(false)
            } finally { opening = null }
        }
    }

    // Looks the id up among playable tracks only, so an id without a local asset does nothing. The
    // title becomes both the queue name and the opening key.
    fun playTrack(trackId: TrackId) {
        val track = playableTracks.firstOrNull { it.id == trackId } ?: return
        playTracks(track.title, listOf(track.id), PlaybackQueueSourceKind.DEVICE_LIBRARY)
    }

    // onPlaylistOpened runs at once, before the coroutine starts, so it fires even when
    // preparation later fails. The opening key is the playlist id value, which matches the check
    // in the playlist rows.
    fun playPlaylist(playlist: Playlist) {
        onPlaylistOpened(playlist.id)
        scope.launch {
            opening = playlist.id.value
            try {
                val result = withContext(Dispatchers.IO) {
                    coordinator.preparePlaylist(playlist.id, autoPlay = true)
                }
                player.playQueue(result.queue, true)
                onOpenPlayer(true)
            } finally { opening = null }
        }
    }
    // Flattens every profile's tags into (tag, trackId, state) triples and keeps eight facets,
    // which drops WORK_RELATION. It groups by facet plus trimmed value, so " Rock" and "Rock"
    // merge, but "rock" stays a separate bucket. Example: GENRE "Rock" tagged on t1, t2 and t1
    // again gives one bucket with ids [t1, t2]. The state in each triple is not used after
    // grouping.
    val tagBuckets = remember(catalog) {
        catalog.values.asSequence()
            .flatMap { profile -> profile.tags.asSequence().map { tag -> Triple(tag, profile.trackId, profile.state) } }
            .filter { it.first.facet in setOf(CatalogFacet.GENRE, CatalogFacet.SUBGENRE, CatalogFacet.VIBE, CatalogFacet.INTENSITY, CatalogFacet.ERA, CatalogFacet.LANGUAGE, CatalogFacet.CONTEXT, CatalogFacet.RECORDING_VERSION) }
            .groupBy { (tag, _, _) -> tag.facet to tag.value.trim() }
            .map { (key, values) ->
                TagBucket(key.first, key.second, values.map { it.second }.distinct())
            }
            .sortedWith(compareBy<TagBucket> { facetOrder(it.facet) }.thenByDescending { it.trackIds.size }.thenBy { it.value.lowercase() })
    }

    LazyColumn(
        modifier = Modifier
            .testTag("library_root")
            .fillMaxSize(),
        contentPadding = PaddingValues(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 210.dp)
    ) {
        // The header is one keyless item at the top, shown in every mode and also while the
        // library is loading.
        item {
            Column(modifier = Modifier.padding(horizontal = 22.dp)) {
                Text("Biblioteca", style = MaterialTheme.typography.headlineLarge)
                Text(
                    "O que já está aqui sempre vem primeiro.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                LazyRow(
                    modifier = Modifier.padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Chips appear in LibraryMode declaration order. Tapping a chip only changes
                    // mode and leaves the query as it is.
                    items(LibraryMode.entries) { item ->
                        val active = item == mode
                        FilterChip(
                            selected = active,
                            onClick = { mode = item },
                            label = { Text(item.label, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                selectedContainerColor = MaterialTheme.colorScheme.primary,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                            )
                        )
                    }
                }
                // Stores at most 120 characters. Any non-blank input switches to TRACKS, because
                // search only filters tracks.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(120); if (it.isNotBlank()) mode = LibraryMode.TRACKS },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("library_search"),
                    placeholder = { Text("Buscar na biblioteca") },
                    singleLine = true,
                    shape = RoundedCornerShape(20.dp),
                )
            }
        }
        // While the snapshot is null, every mode shows the same loading text under the header.
        if (library == null) {
            item { Text("Carregando…") }
        } else when (mode) {
            LibraryMode.TRACKS -> {
                // The count is visibleTracks, so it reflects the search, while the all-tracks row
                // below counts every playable track.
                item { NinaSectionTitle(if (query.isBlank()) "Músicas" else "Resultado", "${visibleTracks.size} prontas para ouvir") }
                if (playableTracks.isEmpty()) item { Text("Nada por aqui ainda.") } else {
                    // Always queues every playable track and ignores the query. Its title is also
                    // the opening key, so it must match the name passed to playTracks for the
                    // spinner to appear.
                    item { LibraryGroupRow("Todas as músicas", "${playableTracks.size} músicas", "all-device-tracks", loading = opening == "Todas as músicas", onClick = { playTracks("Todas as músicas", playableTracks.map { it.id }, PlaybackQueueSourceKind.DEVICE_LIBRARY) }) }
                    // Lazy list keys must be unique, so visibleTracks must not hold the same id
                    // twice. The "track:" prefix keeps these keys apart from other keyed items.
                    items(
                        visibleTracks,
                        key = { "track:${it.id.value}" }
                    ) { track -> LibraryTrackRow(track.title, track.artist, track.id.value, assetUriByTrack[track.id], opening == track.title) { playTrack(track.id) } }
                }
            }
            LibraryMode.PLAYLISTS -> {
                item { NinaSectionTitle("Playlists", "${library.playlists.size} salvas") }
                // Playlists are sorted by id string in descending order, which compares text, not
                // numbers. Artwork comes from the asset of the first entry. A playlist missing
                // from pendingByPlaylist shows 0 pending.
                if (library.playlists.isEmpty()) item { Text("Nenhuma playlist.") } else items(
                    library.playlists.sortedByDescending { it.id.value },
                    key = { it.id.value }
                ) { playlist -> LibraryPlaylistRow(playlist, playlist.entries.firstOrNull()?.let { assetUriByTrack[it.trackId] }, pendingByPlaylist[playlist.id.value] ?: 0, opening == playlist.id.value) { playPlaylist(playlist) } }
            }
            LibraryMode.FOLDERS -> {
                item { Text("Pastas") }
                // Folders come from the device view, and each one is shown only as its path text.
                val folders = view?.folders.orEmpty()
                if (folders.isEmpty()) item { Text("Nenhuma pasta.") } else items(
                    folders,
                    key = { it.path }
                ) { folder -> Text(folder.path) }
            }
            LibraryMode.ARTISTS -> {
                // The count and the list both read view.artists, and both fall back to zero or
                // empty when view is null.
                item { NinaSectionTitle("Artistas", "${view?.artists?.size ?: 0} no aparelho") }
                val artists = view?.artists.orEmpty()
                if (artists.isEmpty()) item { Text("Nenhum artista.") } else items(
                    artists,
                    key = { it.value }
                ) { artist -> Text(artist.value) }
            }
            LibraryMode.TAGS -> {
                item { Text("Tags") }
                if (tagBuckets.isEmpty()) item { Text("Nenhuma tag.") } else {
                    // groupBy keeps the order each bucket already had in tagBuckets, which
                    // preserves the within-section ordering.
                    val tagGroups = tagBuckets.groupBy { it.facet }
                    // Sections follow facetOrder. Inside each section, buckets are ordered by
                    // track count, most first, then by lowercased value.
                    CatalogFacet.entries.sortedBy { facetOrder(it) }
                        .filter { tagGroups[it]?.isNotEmpty() == true }
                        .forEach { facet ->
                            item {
                                Text(
                                    facetLabel(facet),
                                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                            // The facet:value key is unique because buckets were grouped by
                            // exactly that pair.
                            items(tagGroups[facet].orEmpty(), key = { "${it.facet}:${it.value}" }) { bucket -> Text(bucket.value) }
                        }
                }
            }
            LibraryMode.DOWNLOADS -> {
                item { NinaSectionTitle("Músicas chegando", if (downloadJobs.isEmpty()) "Nada pendente por aqui" else "Acompanhe, pause ou continue") }
                // Rows are keyed by job id. Pause and resume controls depend on
                // downloadCoordinator being non-null.
                if (downloadJobs.isEmpty()) item { Text("Nada baixando.") } else items(
                    downloadJobs,
                    key = { it.id.value }) { job -> DownloadRow(job, downloadCoordinator) }
            }
        }
    }
}

/**
 * The track id string seeds the placeholder artwork when artworkUri is null. While loading, the
 * play glyph is swapped for a small spinner.
 */
@Composable
private fun LibraryTrackRow(
    title: String,
    artist: String,
    seed: String,
    artworkUri: String?,
    loading: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            NinaArtwork(seed, Modifier.size(54.dp), "♪", artworkUri)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    title,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    artist,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (loading) CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            ) else Text("▶", color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Playlist row with entry count, mode description and a pending-download note. Example: 12
 * entries, HYBRID mode and 3 pending give "12 músicas · completa novas músicas · 3 chegando".
 */
@Composable
private fun LibraryPlaylistRow(playlist: Playlist, artworkUri: String?, pending: Int, loading: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 5.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            NinaArtwork(playlist.id.value, Modifier.size(66.dp), "♫", artworkUri)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 13.dp)) {
                Text(
                    playlist.name,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Compares the mode's enum name as a string, and any name other than DYNAMIC or
                // HYBRID is labelled "lista pronta".
                val type = when (playlist.mode.name) {
                    "DYNAMIC" -> "se atualiza sozinha"; "HYBRID" -> "completa novas músicas"; else -> "lista pronta"
                }
                // The pending note is added only when the count is above zero.
                Text(
                    buildString { append("${playlist.entries.size} músicas · $type"); if (pending > 0) append(" · $pending chegando") },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (loading) CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            ) else Text("▶", color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Row that starts a combined queue. It has no artwork uri, so NinaArtwork gets only the seed and
 * the glyph.
 */
@Composable
private fun LibraryGroupRow(
    title: String,
    subtitle: String,
    seed: String,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            NinaArtwork(seed, Modifier.size(54.dp), "♪")
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    title,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // While loading, it shows a spinner next to "Abrindo…" in place of the chevron.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                ); Text(
                " Abrindo…",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
            } else Text(
                "›",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}

/**
 * Shows one download job with a status line and pause, resume and cancel buttons that call the
 * download coordinator.
 */
@Composable
private fun DownloadRow(job: DownloadJob, coordinator: DownloadCoordinator?) {
    // Converts the fraction to a whole percent by truncating and clamping: 0.456 gives "45%" and
    // 1.2 gives "100%". A null fraction leaves the percent out of the status line.
    val progress =
        job.progress.fraction?.let { "${(100.0 * it).toInt().coerceIn(0, 100)}%" }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 5.dp),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // The title falls back from the source metadata to the source title hint, then to a
            // fixed label.
            Text(
                job.sourceMetadata?.title ?: job.source.titleHint ?: "Nova música",
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Joins only the non-null parts. A pause reason of null or USER adds nothing, since
            // the state label already says paused.
            Text(
                listOfNotNull(
                    downloadStateLabel(job.state),
                    progress,
                    pauseReasonLabel(job.pauseReason)
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // Buttons are hidden without a coordinator and for READY or CANCELLED jobs.
            if (coordinator != null && job.state !in setOf(
                    DownloadJobState.READY,
                    DownloadJobState.CANCELLED
                )
            ) Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Paused, policy-waiting and FAILED jobs get "Continuar". QUEUED, RESOLVING,
                // DOWNLOADING, DOWNLOADED_SOURCE and TRANSCODING get "Pausar".
                if (job.state in setOf(
                        DownloadJobState.PAUSED_BY_USER,
                        DownloadJobState.PAUSED_BY_POLICY,
                        DownloadJobState.WAITING_POLICY,
                        DownloadJobState.FAILED
                    )
                ) TextButton(onClick = { coordinator.resume(job.id) }) { Text("Continuar") } else TextButton(
                    onClick = { coordinator.pause(job.id) }) { Text("Pausar") }
                // Cancel is offered for every state that shows buttons at all.
                TextButton(onClick = { coordinator.cancel(job.id) }) { Text("Cancelar") }
            }
        }
    }
}

/**
 * Covers every state with no else branch. WAITING_POLICY and PAUSED_BY_POLICY share one label, and
 * so do DOWNLOADED_SOURCE and TRANSCODING.
 */
private fun downloadStateLabel(state: DownloadJobState): String = when (state) {
    DownloadJobState.QUEUED -> "na fila"; DownloadJobState.WAITING_POLICY, DownloadJobState.PAUSED_BY_POLICY -> "aguardando condições"; DownloadJobState.RESOLVING -> "encontrando a melhor versão"; DownloadJobState.DOWNLOADING -> "baixando"; DownloadJobState.PAUSED_BY_USER -> "pausado"; DownloadJobState.DOWNLOADED_SOURCE, DownloadJobState.TRANSCODING -> "preparando para tocar"; DownloadJobState.READY -> "pronta"; DownloadJobState.CANCELLED -> "cancelada"; DownloadJobState.FAILED -> "precisa tentar de novo"
}

/**
 * Returns null for USER because a user pause needs no reason next to the "pausado" state label.
 */
private fun pauseReasonLabel(reason: DownloadPauseReason?): String? = when (reason) {
    null, DownloadPauseReason.USER -> null; DownloadPauseReason.NETWORK -> "sem conexão"; DownloadPauseReason.WIFI -> "esperando Wi-Fi"; DownloadPauseReason.BATTERY -> "cuidando da bateria"; DownloadPauseReason.STORAGE -> "pouco espaço"; DownloadPauseReason.RETRY_BACKOFF -> "nova tentativa em breve"; DownloadPauseReason.SYSTEM -> "aguardando o aparelho"
}

// Display order of the facet groups in the tags view.
private fun facetOrder(facet: CatalogFacet): Int = when (facet) {
    // Lower numbers sort first, both for the sections and in the tagBuckets sort. WORK_RELATION
    // gets 8 but is filtered out of tagBuckets, so it never appears.
    CatalogFacet.VIBE -> 0; CatalogFacet.CONTEXT -> 1; CatalogFacet.GENRE -> 2; CatalogFacet.SUBGENRE -> 3; CatalogFacet.INTENSITY -> 4; CatalogFacet.ERA -> 5; CatalogFacet.LANGUAGE -> 6; CatalogFacet.RECORDING_VERSION -> 7; CatalogFacet.WORK_RELATION -> 8
}

/**
 * Section heading for each facet, used only for facets that have buckets.
 */
private fun facetLabel(facet: CatalogFacet): String = when (facet) {
    CatalogFacet.GENRE -> "Estilo"; CatalogFacet.SUBGENRE -> "Subgênero"; CatalogFacet.VIBE -> "Vibe"; CatalogFacet.INTENSITY -> "Intensidade"; CatalogFacet.ERA -> "Época"; CatalogFacet.LANGUAGE -> "Idioma"; CatalogFacet.CONTEXT -> "Combina com"; CatalogFacet.RECORDING_VERSION -> "Versão"; CatalogFacet.WORK_RELATION -> "Relação"
}
