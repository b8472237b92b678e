/*
 * Builds the whole app from one composable. It creates the preferences, repositories and
 * coordinators once with remember and hands those same instances to every screen. Five content
 * observers write long counters that key produceState loaders, so a notification on a change URI
 * restarts the matching loads. Launch effects run recovery, scanning, seeding, queue building and
 * radio. The content shows onboarding first, then the audio-access request, then the saved
 * destination with its mini player and bottom bar, and Health, Share and the provider prompt are
 * drawn on top.
 */
package br.com.evsavo.ninaplayer

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import br.com.evsavo.ninaplayer.agent.AgentEngineClient
import br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator
import br.com.evsavo.ninaplayer.agent.DiagnosticInterpretationCoordinator
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.agent.LlmUsageChangeSignal
import br.com.evsavo.ninaplayer.agent.MusicCompanionCoordinator
import br.com.evsavo.ninaplayer.agent.PlaylistPlanningCoordinator
import br.com.evsavo.ninaplayer.agent.SqliteLlmUsageRepository
import br.com.evsavo.ninaplayer.core.agent.LlmUsageSnapshot
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.download.DownloadJob
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidate
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.diagnostics.DiagnosticsChangeSignal
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import br.com.evsavo.ninaplayer.download.DownloadChangeSignal
import br.com.evsavo.ninaplayer.download.DownloadCoordinator
import br.com.evsavo.ninaplayer.download.SqliteDownloadRepository
import br.com.evsavo.ninaplayer.library.CatalogChangeSignal
import br.com.evsavo.ninaplayer.library.DeviceMusicScanner
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.LibraryScanWorker
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository
import br.com.evsavo.ninaplayer.library.SqliteListenLaterRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import br.com.evsavo.ninaplayer.player.PlaybackPreferences
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.player.rememberPlayerConnection
import br.com.evsavo.ninaplayer.playlist.NinaPlaylistSeeder
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator
import br.com.evsavo.ninaplayer.share.ShareEngineClient
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences
import br.com.evsavo.ninaplayer.transcode.TranscodeCoordinator
import br.com.evsavo.ninaplayer.ui.AudioAccessRequiredScreen
import br.com.evsavo.ninaplayer.ui.CatalogGenerationObserver
import br.com.evsavo.ninaplayer.ui.LibraryObserverDisposable
import br.com.evsavo.ninaplayer.ui.CatalogObserverDisposable
import br.com.evsavo.ninaplayer.ui.DiagnosticObserverDisposable
import br.com.evsavo.ninaplayer.ui.DownloadObserverDisposable
import br.com.evsavo.ninaplayer.ui.LlmUsageObserverDisposable
import br.com.evsavo.ninaplayer.ui.DiagnosticGenerationObserver
import br.com.evsavo.ninaplayer.ui.DownloadGenerationObserver
import br.com.evsavo.ninaplayer.ui.HealthScreen
import br.com.evsavo.ninaplayer.ui.HomeScreen
import br.com.evsavo.ninaplayer.ui.InspectPlaylistAction
import br.com.evsavo.ninaplayer.ui.LibraryGenerationObserver
import br.com.evsavo.ninaplayer.ui.LibraryScreen
import br.com.evsavo.ninaplayer.ui.LifecycleObserverDisposable
import br.com.evsavo.ninaplayer.ui.LlmUsageGenerationObserver
import br.com.evsavo.ninaplayer.ui.NinaArtwork
import br.com.evsavo.ninaplayer.ui.NinaDestination
import br.com.evsavo.ninaplayer.ui.NinaPlayerTheme
import br.com.evsavo.ninaplayer.ui.NinaThemePreferences
import br.com.evsavo.ninaplayer.ui.OnboardingScreen
import br.com.evsavo.ninaplayer.ui.OnboardingStore
import br.com.evsavo.ninaplayer.ui.PlayPauseAction
import br.com.evsavo.ninaplayer.ui.PlayerScreen
import br.com.evsavo.ninaplayer.ui.ProviderLaunchPrompt
import br.com.evsavo.ninaplayer.ui.buildRadioTracks
import br.com.evsavo.ninaplayer.ui.SettingsScreen
import br.com.evsavo.ninaplayer.ui.ShareClientDisposable
import br.com.evsavo.ninaplayer.ui.ShareScreen
import br.com.evsavo.ninaplayer.ui.activateDeferredCandidates
import br.com.evsavo.ninaplayer.ui.activePlaylistCandidates
import br.com.evsavo.ninaplayer.ui.appendProgressiveQueue
import br.com.evsavo.ninaplayer.ui.candidatesByPlaylist
import br.com.evsavo.ninaplayer.ui.catalog
import br.com.evsavo.ninaplayer.ui.diagnosticHistory
import br.com.evsavo.ninaplayer.ui.kickLibraryScanOnAudioAccess
import br.com.evsavo.ninaplayer.ui.loadDownloadJobs
import br.com.evsavo.ninaplayer.ui.loadLibrary
import br.com.evsavo.ninaplayer.ui.loadListenLaterReminderCount
import br.com.evsavo.ninaplayer.ui.openInspectedPlaylist
import br.com.evsavo.ninaplayer.ui.produceLlmUsage
import br.com.evsavo.ninaplayer.ui.produceOpenIncidents
import br.com.evsavo.ninaplayer.ui.recoverOutstandingWork
import br.com.evsavo.ninaplayer.ui.resolveLaunchDestination
import br.com.evsavo.ninaplayer.ui.seedPlaylistOnLaunch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's root: the theme; onboarding until it is complete, then the audio-access request until
 * it is granted, then the destinations with their bottom bar and mini player, with Share, Health
 * and the provider prompt shown over them. It holds the repositories, coordinators and state that
 * the screens share.
 */
@Composable
fun NinaApplication() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each helper is kept by remember only while this composable stays in composition. Screens and
    // effects all receive these same instances, so any state inside them is shared between
    // screens.
    val onboardingStore = remember { OnboardingStore(context) }
    val themePreferences = remember { NinaThemePreferences(context) }
    val playbackPreferences = remember { PlaybackPreferences(context) }
    val storage = remember { MusicStoragePreferences(context) }
    val settings = remember { LlmSettingsStore(context) }
    val vault = remember { LlmApiKeyVault(context) }
    val musicRepository = remember { SqliteMusicRepository(context) }
    val scanner = remember { DeviceMusicScanner(context, musicRepository) }
    val catalogRepository = remember { SqliteCatalogRepository(context) }
    val playlistCandidateRepository = remember { SqlitePlaylistCandidateRepository(context) }
    val listenLaterRepository = remember { SqliteListenLaterRepository(context) }
    val downloadRepository = remember { SqliteDownloadRepository(context) }
    val diagnosticRepository = remember { SqliteDiagnosticRepository(context) }
    val llmUsageRepository = remember { SqliteLlmUsageRepository(context) }
    val coordinator = remember { PlayerQueueCoordinator(context) }
    val downloadCoordinator = remember { DownloadCoordinator(context) }
    val transcodeCoordinator = remember { TranscodeCoordinator(context) }
    val playlistSeeder = remember { NinaPlaylistSeeder(context) }
    val agent = remember { AgentEngineClient(context) }
    // The planner, companion and interpreter share the one agent client, settings store and key
    // vault created here.
    val planner = remember { PlaylistPlanningCoordinator(agent, settings, vault) }
    val playlistIntelligence = remember { PlaylistIntelligenceCoordinator(context, planner, musicRepository, catalogRepository, playlistCandidateRepository) }
    val companion = remember { MusicCompanionCoordinator(agent, settings, vault) }
    val companionActions = remember { CompanionActionCoordinator(context, playlistIntelligence) }
    val interpreter = remember { DiagnosticInterpretationCoordinator(agent, settings, vault, diagnosticRepository) }
    val shareClient = remember { ShareEngineClient(context) }
    val player = rememberPlayerConnection()
    // The debug inspection provider's visual fixture turns off the launch work that would change
    // its data.
    val visualFixture = remember {
        // Read once when the root enters composition. The flag is false when the preference has
        // never been written.
        context.getSharedPreferences("ninaplayer-r15-debug", Context.MODE_PRIVATE).getBoolean("visual_fixture", false)
    }

    // The destination is kept as the enum's name because rememberSaveable can save a String, so
    // the current screen survives recreation. valueOf below turns it back and would throw on a
    // name that is not an entry, but only entry names are ever written here.
    val destinationName = rememberSaveable { mutableStateOf(NinaDestination.HOME.name) }
    val inspectedPlaylistId = rememberSaveable { mutableStateOf<String?>(null) }
    // Seeded from the store once. After that, the completion and reset callbacks update both the
    // store and this state, which keeps them in step without reading the store again.
    val onboardingComplete = remember { mutableStateOf(onboardingStore.completed()) }
    val launchDestinationResolved = rememberSaveable { mutableStateOf(false) }
    // Initial check only. The resume observer and the permission launcher's result update it
    // later.
    val hasAudioAccess = remember { mutableStateOf(LibraryScanWorker.hasAudioPermission(context)) }
    val themeAccent = remember { mutableStateOf(themePreferences.accent()) }
    val radioEnabled = remember { mutableStateOf(playbackPreferences.radioEnabled()) }
    val showShare = rememberSaveable { mutableStateOf(false) }
    val showHealth = rememberSaveable { mutableStateOf(false) }
    val providerPromptDismissed = rememberSaveable { mutableStateOf(false) }
    // These counters are only handed to content observers and used as effect keys, so any change
    // an observer makes restarts every loader keyed on it. For example, a change to
    // libraryGeneration restarts the library, pending-candidate, active-candidate and listen-later
    // loaders and the progressive-queue effect.
    val libraryGeneration = remember { mutableLongStateOf(0L) }
    val catalogGeneration = remember { mutableLongStateOf(0L) }
    val diagnosticGeneration = remember { mutableLongStateOf(0L) }
    val downloadGeneration = remember { mutableLongStateOf(0L) }
    val llmUsageGeneration = remember { mutableLongStateOf(0L) }

    // Each observer is registered with notifyForDescendants set to true, so changes on URIs below
    // the signal URI also count. Its main-looper Handler makes onChange run on the main thread.
    // The returned object is the effect's disposal result, which runs when context changes or the
    // root leaves composition.
    DisposableEffect(context) {
        val observer = LibraryGenerationObserver(libraryGeneration, Handler(Looper.getMainLooper()))
        context.contentResolver.registerContentObserver(LibraryChangeSignal.URI, true, observer)
        LibraryObserverDisposable(context, observer)
    }
    DisposableEffect(context) {
        val observer = CatalogGenerationObserver(catalogGeneration, Handler(Looper.getMainLooper()))
        context.contentResolver.registerContentObserver(CatalogChangeSignal.URI, true, observer)
        CatalogObserverDisposable(context, observer)
    }
    DisposableEffect(context) {
        val observer = DiagnosticGenerationObserver(diagnosticGeneration, Handler(Looper.getMainLooper()))
        context.contentResolver.registerContentObserver(DiagnosticsChangeSignal.URI, true, observer)
        DiagnosticObserverDisposable(context, observer)
    }
    DisposableEffect(context) {
        val observer = DownloadGenerationObserver(downloadGeneration, Handler(Looper.getMainLooper()))
        context.contentResolver.registerContentObserver(DownloadChangeSignal.URI, true, observer)
        DownloadObserverDisposable(context, observer)
    }
    DisposableEffect(context) {
        val observer = LlmUsageGenerationObserver(llmUsageGeneration, Handler(Looper.getMainLooper()))
        context.contentResolver.registerContentObserver(LlmUsageChangeSignal.URI, true, observer)
        LlmUsageObserverDisposable(context, observer)
    }
    // Access can be granted or taken away in the system settings while the app is in the
    // background, so it is read again on every resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasAudioAccess.value = LibraryScanWorker.hasAudioPermission(context)
        }
        // addObserver brings a new observer up to the current lifecycle state. If the owner is
        // already resumed, ON_RESUME is delivered at registration as well.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the client, so this disposal result is created once and runs only when the root
    // leaves composition.
    DisposableEffect(shareClient) { ShareClientDisposable(shareClient) }

    // produceState starts at null and restarts its producer, cancelling the previous run, whenever
    // a key changes. library stays null until the first load completes, and the screens below
    // receive that null.
    val libraryState = produceState<LibrarySnapshot?>(null, libraryGeneration.longValue) { loadLibrary(musicRepository) }
    val library = libraryState.value
    // Keyed on both the library snapshot and the catalog counter, so profiles reload after a
    // library change as well as after a catalog change. The producer receives the State object,
    // not its current value.
    val catalogProfiles = produceState(emptyMap<TrackId, CatalogTrackProfile>(), library, catalogGeneration.longValue) { catalog(libraryState, catalogRepository) }.value
    val downloadJobs = produceState(emptyList<DownloadJob>(), downloadGeneration.longValue) { loadDownloadJobs(downloadRepository) }.value
    val pendingByPlaylist = produceState(emptyMap<String, Int>(), libraryGeneration.longValue) { candidatesByPlaylist(playlistCandidateRepository) }.value
    // This also restarts when the inspected playlist or the player's playlist changes, because the
    // player screen shows candidates for the first of the two that is set.
    val activeCandidates = produceState(emptyList<PlaylistCandidate>(), libraryGeneration.longValue, inspectedPlaylistId.value, player.state.playlistId) {
        activePlaylistCandidates(player, playlistCandidateRepository, inspectedPlaylistId)
    }.value
    val listenLaterReminderCount = produceState(0, libraryGeneration.longValue) { loadListenLaterReminderCount(listenLaterRepository) }.value
    val llmUsage = produceState(LlmUsageSnapshot(), llmUsageGeneration.longValue) { produceLlmUsage(llmUsageRepository) }.value
    val openIncidents = produceState(emptyList<DiagnosticIncident>(), diagnosticGeneration.longValue) { produceOpenIncidents(diagnosticRepository) }.value
    // Incidents are loaded twice from the same counter: the open ones go to Home, Settings and
    // Health, while history goes only to Health.
    val history = produceState(emptyList<DiagnosticIncident>(), diagnosticGeneration.longValue) { diagnosticHistory(diagnosticRepository) }.value

    // The Unit key runs this once each time the root enters composition; recompositions do not
    // repeat it.
    LaunchedEffect(Unit) { recoverOutstandingWork(visualFixture, downloadCoordinator, transcodeCoordinator, playlistIntelligence, context) }
    // Keyed on the access flag, so it runs at start and again each time access flips, including
    // right after the permission dialog returns.
    LaunchedEffect(hasAudioAccess.value) { kickLibraryScanOnAudioAccess(context, hasAudioAccess) }
    // Keyed on the track count, so it runs when the first load turns null into a count and
    // whenever the count changes. It does not run when tracks are swapped and the count stays the
    // same.
    LaunchedEffect(library?.tracks?.size) { seedPlaylistOnLaunch(visualFixture, libraryState, playlistSeeder) }
    // Runs again as onboarding completes, as the player connects and as the queue size changes.
    // The saveable launchDestinationResolved flag is passed along with the destination state.
    LaunchedEffect(onboardingComplete.value, player.state.connected, player.state.queueSize) {
        resolveLaunchDestination(player, playbackPreferences, launchDestinationResolved, onboardingComplete, destinationName)
    }
    // Rebuilds whenever the library counter or the playing playlist changes.
    LaunchedEffect(libraryGeneration.longValue, player.state.playlistId) { appendProgressiveQueue(player, coordinator) }
    // Radio: at the last track of the queue, the recommended tracks not yet queued are added.
    LaunchedEffect(radioEnabled.value, player.state.trackId, player.state.canSkipNext, library) {
        // The player state is read once here. A change to any key cancels this run and starts a
        // new one with fresh state.
        val state = player.state
        // No recommendations can be made until the library has loaded.
        val snapshot = library ?: return@LaunchedEffect
        // The effect goes on only when radio is on, the player is connected, the queue has items
        // and canSkipNext is false. For example, with radio on, 3 items queued and canSkipNext
        // false, the effect continues; if canSkipNext is true, it returns here.
        if (!radioEnabled.value || !state.connected || state.queueSize == 0 || state.canSkipNext) return@LaunchedEffect
        // Queue items without a track id are left out of the set.
        val queued = state.queueItems.mapNotNull { it.trackId }.toSet()
        // For example, recommendations a, b and c with a and b already queued leave only c. If
        // every recommendation is queued, the list is empty and nothing is added, so the radio
        // never enqueues a track that is already queued.
        val ids = playbackPreferences.recommendations(snapshot, state.trackId, state.artist).filter { it.value !in queued }
        if (ids.isEmpty()) return@LaunchedEffect
        // Building the tracks runs on the IO dispatcher. The resulting queue is then enqueued from
        // the effect's own context.
        player.enqueueQueue(withContext(Dispatchers.IO) { buildRadioTracks(coordinator, ids) }.queue)
    }

    // The callback stores the result whether it is granted or denied. That flag keys the scan
    // effect and switches the gate below.
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasAudioAccess.value = granted
    }
    val destination = NinaDestination.valueOf(destinationName.value)
    // Read again when the user moves between screens or closes the provider prompt, where a key
    // may have been saved.
    val agentReady = remember(destinationName.value, providerPromptDismissed.value, showHealth.value, showShare.value) {
        // vault.has is true only when a file for the chosen provider exists and holds non-blank
        // text. The result is cached until one of the four keys changes, so a key saved elsewhere
        // appears only after navigation, an overlay toggle or the prompt's dismissal.
        vault.has(settings.load().providerId)
    }

    NinaPlayerTheme(themeAccent.value) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Gate order is onboarding first, then audio access. The effects above sit outside
            // these branches, so they run whichever branch is shown.
            if (!onboardingComplete.value) {
                OnboardingScreen(settings, vault, storage, scanner) {
                    onboardingStore.complete()
                    onboardingComplete.value = true
                }
            } else if (!hasAudioAccess.value) {
                AudioAccessRequiredScreen {
                    // READ_MEDIA_AUDIO exists from API 33 (TIRAMISU); older versions ask for
                    // READ_EXTERNAL_STORAGE instead.
                    audioPermissionLauncher.launch(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
                        else Manifest.permission.READ_EXTERNAL_STORAGE,
                    )
                }
            } else {
                Box(Modifier.fillMaxSize()) {
                    // The content switches on target rather than destination, so the outgoing
                    // screen keeps drawing itself while it animates out. statusBarsPadding keeps
                    // the screens clear of the status bar.
                    AnimatedContent(destination, Modifier.fillMaxSize().statusBarsPadding(), label = "destination") { target ->
                        when (target) {
                            NinaDestination.HOME -> HomeScreen(
                                library, player, coordinator, playlistIntelligence, openIncidents, agentReady, listenLaterReminderCount,
                                onOpenPlayer = { destinationName.value = NinaDestination.PLAYER.name },
                                onOpenLibrary = { destinationName.value = NinaDestination.LIBRARY.name },
                                onOpenSettings = { destinationName.value = NinaDestination.SETTINGS.name },
                                onHealth = { showHealth.value = true },
                                onShare = { showShare.value = true },
                                onOpenPlaylist = { openInspectedPlaylist(this, playlistIntelligence, inspectedPlaylistId, destinationName, it.value) },
                            )
                            NinaDestination.LIBRARY -> LibraryScreen(
                                library, catalogProfiles, player, coordinator, downloadJobs, downloadCoordinator, pendingByPlaylist,
                                onPlaylistOpened = InspectPlaylistAction(this, inspectedPlaylistId, playlistIntelligence),
                                // Single tracks leave no playlist to inspect.
                                onOpenPlayer = { fromPlaylist ->
                                    if (!fromPlaylist) inspectedPlaylistId.value = null
                                    destinationName.value = NinaDestination.PLAYER.name
                                },
                            )
                            NinaDestination.PLAYER -> PlayerScreen(
                                player, library, coordinator, playbackPreferences, radioEnabled.value,
                                onRadio = { radioEnabled.value = it; playbackPreferences.setRadioEnabled(it) },
                                candidates = activeCandidates,
                                candidatesPlaylistId = inspectedPlaylistId.value ?: player.state.playlistId,
                                playlistIntelligence = playlistIntelligence,
                                companion = companion,
                                actions = companionActions,
                                onActivateCandidates = { activateDeferredCandidates(this, inspectedPlaylistId, playlistIntelligence, it) },
                            )
                            // Resetting onboarding sends the root back to the onboarding branch.
                            // Home is set so that the destinations start there once onboarding is
                            // completed again.
                            NinaDestination.SETTINGS -> SettingsScreen(
                                settings, vault, storage, scanner, library, llmUsage, openIncidents, themeAccent.value, playbackPreferences,
                                onThemeAccent = { themePreferences.setAccent(it); themeAccent.value = it },
                                onHealth = { showHealth.value = true },
                                onShare = { showShare.value = true },
                                onOpenLibrary = { destinationName.value = NinaDestination.LIBRARY.name },
                                onResetOnboarding = {
                                    onboardingStore.reset()
                                    onboardingComplete.value = false
                                    destinationName.value = NinaDestination.HOME.name
                                },
                            )
                        }
                    }
                    // Placed after AnimatedContent in the Box, so it draws over the bottom edge of
                    // the screens.
                    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                        // The mini player hides on the player screen itself and whenever the queue
                        // is empty.
                        if (player.state.queueSize > 0 && destination != NinaDestination.PLAYER) {
                            Surface(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
                                    .clickable { destinationName.value = NinaDestination.PLAYER.name }
                                    .testTag("mini_player"),
                                shape = RoundedCornerShape(22.dp),
                                color = MaterialTheme.colorScheme.primaryContainer,
                            ) {
                                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // Artwork falls back to a fixed key when no track id is known.
                                    NinaArtwork(player.state.trackId ?: "mini", Modifier.size(44.dp), "♪")
                                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                        Text(player.state.title ?: "Tocando", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        player.state.artist?.let { Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 1) }
                                    }
                                    TextButton(onClick = PlayPauseAction(player), modifier = Modifier.testTag("mini_play_pause")) {
                                        Text(if (player.state.playWhenReady) "Pausar" else "Tocar")
                                    }
                                }
                            }
                        }
                        NavigationBar {
                            // One item per enum entry, in declaration order. Tapping only rewrites
                            // the saved name, which drives AnimatedContent.
                            NinaDestination.entries.forEach { entry ->
                                NavigationBarItem(
                                    selected = entry == destination,
                                    onClick = { destinationName.value = entry.name },
                                    icon = { Text(entry.glyph) },
                                    label = { Text(entry.label) },
                                    modifier = Modifier.testTag("nav-${entry.name}"),
                                )
                            }
                        }
                    }
                    // The overlays are drawn in this order over the screens and the bar, so Share
                    // covers Health and the provider prompt covers both.
                    if (showHealth.value) {
                        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            HealthScreen(openIncidents, history, diagnosticRepository, interpreter) { showHealth.value = false }
                        }
                    }
                    if (showShare.value) {
                        // Before the library has loaded, Share gets an empty snapshot instead of
                        // null.
                        ShareScreen(library ?: LibrarySnapshot(emptyList(), emptyList(), emptyList()), shareClient) { showShare.value = false }
                    }
                    // Dismissal is kept only in saved state, not in a store, so on a fresh start
                    // the prompt shows again while no key exists. Dismissing also recomputes
                    // agentReady, because the dismissal flag is one of its keys.
                    if (!agentReady && !providerPromptDismissed.value) {
                        ProviderLaunchPrompt(settings, vault) { providerPromptDismissed.value = true }
                    }
                }
            }
        }
    }
}
