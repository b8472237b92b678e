/*
 * Drives the app end to end under Robolectric. Each test launches MainActivity, works it through
 * ComposeProbe by test tags and visible texts, then checks the screen, the SQLite repositories or
 * local stubs. Every test starts from a fresh process with PlayerService running. Waits use
 * ComposeProbe.await, which advances the main looper, lays out the newest activity's Compose root
 * and polls a condition for up to 20 seconds. Tests that need the agent run inside
 * launchWithProvider, which points the app at an LLM stub on this machine.
 */
package br.com.evsavo.ninaplayer.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import br.com.evsavo.ninaplayer.ComposeProbe
import br.com.evsavo.ninaplayer.holds
import br.com.evsavo.ninaplayer.MainActivity
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.diagnostics.DiagnosticReporter
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import br.com.evsavo.ninaplayer.diagnostics.SupportDiagnosticsClient
import br.com.evsavo.ninaplayer.host.AgentHost
import br.com.evsavo.ninaplayer.host.DownloadHost
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.runPlaylistDiscovery
import br.com.evsavo.ninaplayer.host.startPlayerService
import br.com.evsavo.ninaplayer.host.startWorkManagerForHost
import br.com.evsavo.ninaplayer.library.SqliteListenLaterRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.player.PlayerService
import br.com.evsavo.ninaplayer.player.SqlitePlaybackRepository
import br.com.evsavo.ninaplayer.playlist.addTrack
import br.com.evsavo.ninaplayer.playlist.silentWav
import br.com.evsavo.ninaplayer.runtime.PythonBridge
import br.com.evsavo.ninaplayer.stubs.LlmProviderStub
import br.com.evsavo.ninaplayer.stubs.SupportServerStub
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Each screen's main job, reached from MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class NinaApplicationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Both audio permissions are denied or granted together, covering READ_MEDIA_AUDIO on newer
     * Android versions and READ_EXTERNAL_STORAGE on older ones.
     */
    private val audio = arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * A nullable var, so the restart tests can destroy the service and put a new controller in its
     * place.
     */
    private var playerService: ServiceController<PlayerService>? = null

    /** A fresh process with PlayerService in place, whose session the app's controller binds. */
    @Before
    fun freshProcess() {
        LibraryHost.freshProcess(app)
        playerService = startPlayerService(app)
    }

    /**
     * Compose's frame dispatch on the main thread outlives a test: the activities are closed and
     * their last frame is run, so that none stays pending for the next test.
     */
    @After
    fun closeApp() {
        launched.forEach { it.pause().stop().destroy() }
        playerService?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Set by launch to the newest activity. await lays out the Compose root found in this
     * activity's view tree.
     */
    private lateinit var activity: Activity

    /**
     * Each call adds a new activity to launched, so closeApp tears it down.
     */
    private fun launch(): Pair<Activity, ComposeProbe> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also(launched::add).get().let { activity = it; it to ComposeProbe(it) }

    /** Launches the app set, as in its LLM settings, to a provider on this machine, which closes after [block]. */
    private fun launchWithProvider(block: (Activity, ComposeProbe) -> Unit) = LlmProviderStub("chave").use { provider ->
        AgentHost.bindAgentEngine(app)
        // The app is given the same key, chave, that the stub was created with. use closes the
        // stub when block returns or throws.
        AgentHost.useProvider(app, provider.baseUrl, "chave")
        val (activity, probe) = launch()
        block(activity, probe)
    }

    /**
     * Runs the main looper, advancing its clock, and lays the screen out as a drawn frame would,
     * until [condition] holds.
     */
    private fun ComposeProbe.await(what: String, condition: ComposeProbe.() -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Searches the view tree depth-first for the first view that is a Compose RootForTest.
            fun root(view: View): RootForTest? = view as? RootForTest
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
            root(activity.window.decorView)?.measureAndLayoutForTest()
            if (condition()) return
            // Once 20 seconds of wall time pass, check throws IllegalStateException listing the
            // screen's texts.
            check(System.currentTimeMillis() < deadline) { "no $what in ${texts()}" }
            Thread.sleep(5)
        }
    }

    private fun ComposeProbe.type(tag: String, text: String) {
        // Calls the node's SetText semantics action directly, and requireNotNull fails if the node
        // has none. The 50 ms idle lets the resulting state changes run.
        requireNotNull(node(tag).config[SemanticsActions.SetText].action)(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * A node without the Selected property counts as not selected.
     */
    private fun ComposeProbe.selected(tag: String) = node(tag).config.getOrNull(SemanticsProperties.Selected) == true

    private fun twoTrackPlaylist(): List<Track> {
        val tracks = listOf(addTrack(app, "Marisa Monte", "Ainda Bem"), addTrack(app, "Marisa Monte", "Amor I Love You"))
        // The fixed id pl-tarde lets launchOpensThePlayerWhereTheUserLeftOff prepare the same
        // playlist by id.
        SqliteMusicRepository(app).applyPlaylistMutation(PlaylistMutation.Create(PlaylistId("pl-tarde"), "Tarde tranquila", null, tracks.map { it.id }))
        return tracks
    }

    @Test
    fun onboardingSavesTheKeyAndLeadsToTheAudioAccessRequest() {
        // Audio access is denied up front, so finishing onboarding must end at the audio access
        // request.
        shadowOf(app).denyPermissions(*audio)
        val (_, probe) = launch()
        probe.click("onboarding_continue")
        probe.await("agent step") { nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "llm_api_key" } }
        probe.type("llm_api_key", "chave-de-teste")
        probe.clickText("Configurar")
        // The key must be stored in the vault under the provider currently chosen in the settings.
        assertTrue(LlmApiKeyVault(app).has(LlmSettingsStore(app).load().providerId))
        probe.click("onboarding_continue")
        probe.await("music step") { hasText("Entrar no NinaPlayer") }
        probe.click("onboarding_continue")
        probe.await("audio access request") { hasText("Vamos encontrar sua música") }
        assertTrue(OnboardingStore(app).completed())
    }

    @Test
    fun grantedAudioAccessScansTheDeviceAndShowsItsMusic() {
        OnboardingStore(app).complete()
        // Audio access is denied first so the app offers "Permitir acesso". The grant and its
        // result are then delivered by hand, in place of the system dialog.
        shadowOf(app).denyPermissions(*audio)
        LibraryHost.addDeviceAudio(app, "lua.mp3", "Lua de Cristal", "Xuxa", null, 180_000)
        val (activity, probe) = launch()
        probe.clickText("Permitir acesso")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_MEDIA_AUDIO))
        shadowOf(app).grantPermissions(*audio)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Waits for the work named ninaplayer-library-scan-now before the Library is opened.
        LibraryHost.awaitWork(app, "ninaplayer-library-scan-now")
        probe.click("nav-LIBRARY")
        probe.await("scanned track") { hasText("Lua de Cristal") }
    }

    @Test
    fun homePlaysAPlaylistTileAndTheLibraryPlaysASearchedTrack() {
        OnboardingStore(app).complete()
        twoTrackPlaylist()
        addTrack(app, "Tribalistas", "Velha Infância")
        val (_, probe) = launch()
        probe.await("playlist tile") { hasText("Tarde tranquila") }
        probe.clickText("Tarde tranquila")
        // "Pausar" shows while the queue is playing.
        probe.await("player with the playlist") { selected("nav-PLAYER") && hasText("Pausar") }
        // The stored queue takes the playlist's name.
        assertEquals("Tarde tranquila", SqlitePlaybackRepository(app).loadSession().queue?.name)

        probe.click("nav-LIBRARY")
        probe.await("library search") { nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "library_search" } }
        probe.type("library_search", "velha")
        probe.await("search result") { hasText("Resultado") && hasText("Velha Infância") }
        probe.clickText("Velha Infância")
        // Playing a single searched track gives a queue named after that track.
        probe.await("player with the track") { selected("nav-PLAYER") && SqlitePlaybackRepository(app).loadSession().queue?.name == "Velha Infância" }
    }

    @Test
    fun playerPausesAndSkipsToTheNextTrack() {
        OnboardingStore(app).complete()
        val tracks = twoTrackPlaylist()
        val (_, probe) = launch()
        probe.await("playlist tile") { hasText("Tarde tranquila") }
        probe.clickText("Tarde tranquila")
        probe.await("playing") { selected("nav-PLAYER") && hasText("Pausar") }
        probe.click("player_play_pause")
        // Once paused, the button reads "Tocar".
        probe.await("paused") { hasText("Tocar") }
        probe.click("player_next")
        probe.await("second track current") {
            val session = SqlitePlaybackRepository(app).loadSession()
            // getOrNull keeps an index outside the queue from throwing while the wait polls.
            session.queue?.items?.getOrNull(session.currentIndex())?.trackId == tracks[1].id
        }
    }

    @Test
    fun playerTakesATrackOutOfTheQueueAndItStaysOutAfterARestart() {
        OnboardingStore(app).complete()
        twoTrackPlaylist()
        val (_, probe) = launch()
        probe.await("playlist tile") { hasText("Tarde tranquila") }
        probe.clickText("Tarde tranquila")
        probe.await("queue") { selected("nav-PLAYER") && hasText("Tirar") }
        // The first row's "Tirar" (a playlist's queue takes a missing last track back as growth).
        val first = probe.nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.holds("Tirar") && !it.holds("Marisa Monte") }
        requireNotNull(first.config[SemanticsActions.OnClick].action)()
        // "1 músicas" is the queue's count after the removal.
        probe.await("one track in the queue") { hasText("1 músicas") }
        // As after the app is closed: the service stops and starts again from the stored queue.
        playerService?.destroy()
        playerService = startPlayerService(app)
        val (_, restarted) = launch()
        restarted.await("restored queue without the track") { selected("nav-PLAYER") && hasText("1 músicas") && !hasText("Ainda Bem") }
    }

    @Test
    fun homeTurnsARequestInWordsIntoAPlaylistThatPlays() {
        OnboardingStore(app).complete()
        twoTrackPlaylist()
        launchWithProvider { _, probe ->
            probe.await("library loaded") { hasText("2 músicas") }
            probe.type("home_prompt", "toca Marisa Monte")
            probe.clickText("Ouvir ✦")
            // Both of Marisa Monte's tracks must be queued, and the result must offer "▶ Ouvir
            // agora".
            probe.await("request played") { SqlitePlaybackRepository(app).loadSession().queue?.items?.size == 2 && hasText("▶ Ouvir agora") }
        }
    }

    @Test
    fun homeDownloadsAPastedLinkAndBringsInASongThatIsNotOnThePhone() {
        OnboardingStore(app).complete()
        startWorkManagerForHost(app)
        DownloadHost.install(app)
        twoTrackPlaylist()
        // Builds a temporary catalogue in which each entry names a two-second silent WAV and its
        // tags. CATALOGUE_PROPERTY then points PythonBridge at its catalog.json.
        val dir = Files.createTempDirectory("nina-catalogue").toFile()
        val entries = JSONArray()
        listOf(Triple("luacristal1", "Xuxa", "Lua de Cristal"), Triple("innuendo001", "Queen", "Innuendo")).forEach { (id, artist, title) ->
            silentWav(File(dir, "$id.wav"), seconds = 2)
            entries.put(JSONObject().put("id", id).put("file", "$id.wav").put("artist", artist).put("title", title).put("uploader", "$artist - Topic").put("durationSeconds", 200))
        }
        File(dir, "catalog.json").writeText(JSONObject().put("entries", entries).toString())
        System.setProperty(PythonBridge.CATALOGUE_PROPERTY, File(dir, "catalog.json").path)
        // A title counts as landed only when its track has an asset of type audio/mpeg, even
        // though the catalogue's files are WAV.
        fun landed(title: String) = SqliteMusicRepository(app).snapshot().let { library ->
            library.tracks.firstOrNull { it.title == title }?.let { track -> library.assets.any { it.trackId == track.id && it.mimeType == "audio/mpeg" } } == true
        }
        launchWithProvider { _, probe ->
            probe.await("library loaded") { hasText("2 músicas") }
            probe.type("home_prompt", "baixa pra mim essa aqui: https://www.youtube.com/watch?v=luacristal1")
            probe.clickText("Ouvir ✦")
            // The link shows as queued, but the download job runs only when runScheduledJobs is
            // called.
            probe.await("link queued") { hasText("1 sendo buscadas") }
            DownloadHost.runScheduledJobs(app)
            assertTrue(landed("Lua de Cristal"))
            probe.clickText("▶ Ouvir agora")
            probe.await("new playlist playing") { SqlitePlaybackRepository(app).loadSession().queue?.items?.map { it.title } == listOf("Lua de Cristal") }

            probe.click("nav-HOME")
            probe.await("home") { nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "home_prompt" } }
            probe.type("home_prompt", "toca Queen Innuendo")
            probe.clickText("Ouvir ✦")
            probe.await("song sought") { hasText("1 sendo buscadas") }
            // The second request names a song, not a link, so playlist discovery runs before the
            // download jobs.
            runPlaylistDiscovery(app)
            DownloadHost.runScheduledJobs(app)
            assertTrue(landed("Innuendo"))
        }
        // The property is cleared so later tests do not read this catalogue.
        System.clearProperty(PythonBridge.CATALOGUE_PROPERTY)
    }

    @Test
    fun playerCompanionAnswersAndSavesTheTrackForLater() {
        OnboardingStore(app).complete()
        twoTrackPlaylist()
        launchWithProvider { _, probe ->
            probe.await("playlist tile") { hasText("Tarde tranquila") }
            probe.clickText("Tarde tranquila")
            probe.await("playing") { selected("nav-PLAYER") && hasText("Pausar") }
            probe.type("companion_input", "guarda essa para ouvir depois")
            probe.click("companion_send")
            // Both the answer and the "Ouvir depois" action must show before the listen-later
            // count is checked.
            probe.await("answer and action") { hasText("Está tocando") && hasText("Ouvir depois") }
            assertEquals(1, SqliteListenLaterRepository(app).pendingCount())
        }
    }

    @Test
    @Config(shadows = [LibraryHost.DeleteRequest::class])
    fun playerCompanionDeletesTheTrackOnlyWhenTheSystemDialogIsConfirmed() {
        OnboardingStore(app).complete()
        // Both device files carry silent WAV bytes under .mp3 names.
        val lua = LibraryHost.addDeviceAudio(app, "lua.mp3", "Lua de Cristal", "Xuxa", null, 12_000, bytes = silentWav(File(app.cacheDir, "lua.wav")).readBytes())
        val ilarie = LibraryHost.addDeviceAudio(app, "ilarie.mp3", "Ilariê", "Xuxa", null, 2_000, bytes = silentWav(File(app.cacheDir, "ilarie.wav"), seconds = 2).readBytes())
        launchWithProvider { activity, probe ->
            LibraryHost.awaitWork(app, "ninaplayer-library-scan-now")
            // Two deletes in a row: each system dialog carries the track that it asks about.
            for ((uri, title, confirm) in listOf(Triple(lua, "Lua de Cristal", false), Triple(lua, "Lua de Cristal", true), Triple(ilarie, "Ilariê", true))) {
                probe.click("nav-LIBRARY")
                probe.await("scanned track") { hasText(title) }
                probe.clickText(title)
                probe.await("playing") { selected("nav-PLAYER") && hasText("Pausar") }
                probe.type("companion_input", "apaga essa do aparelho")
                probe.click("companion_send")
                probe.await("delete question") { hasText("Apagar o arquivo de") }
                // The last IntentSender request is kept so the wait below can spot the new one
                // this delete raises.
                val earlier = shadowOf(activity).lastIntentSenderRequest
                probe.click("companion_confirm_delete")
                probe.await("system's delete dialog") { shadowOf(activity).lastIntentSenderRequest !== earlier }
                // Answers the system dialog: declines on the first pass and confirms on the other
                // two.
                LibraryHost.answerDeleteRequest(activity, confirm)
                val report = if (confirm) "Apaguei “$title”" else "Nada foi apagado."
                probe.await(report) { hasText(report) }
                // A deleted file leaves no row for its URI, and a null cursor also counts as 0.
                assertEquals(if (confirm) 0 else 1, app.contentResolver.query(uri, null, null, null, null)?.use { it.count } ?: 0)
            }
        }
    }

    @Test
    fun shareOpensFromHomeAndFromSettings() {
        OnboardingStore(app).complete()
        // Two separate launches: the first uses Home's shortcut, the second the Settings card.
        val (_, home) = launch()
        home.clickText("Compartilhar músicas")
        home.await("share screen") { hasText("Conectar dois aparelhos") }
        val (_, settings) = launch()
        settings.click("nav-SETTINGS")
        settings.await("share card") { hasText("Envie ou receba músicas") }
        settings.clickText("Envie ou receba músicas")
        settings.await("share screen") { hasText("Conectar dois aparelhos") }
    }

    @Test
    fun launchOpensThePlayerWhereTheUserLeftOff() {
        OnboardingStore(app).complete()
        twoTrackPlaylist()
        PlayerQueueCoordinator(app).preparePlaylist(PlaylistId("pl-tarde"), autoPlay = false)
        // The service restores the stored queue when it starts, as after a reboot.
        playerService?.destroy()
        playerService = startPlayerService(app)
        val (_, probe) = launch()
        probe.await("player with the last queue") { selected("nav-PLAYER") && hasText("Tarde tranquila") }
    }

    @Test
    fun settingsThemeColourIsKeptAfterARestart() {
        OnboardingStore(app).complete()
        val (_, probe) = launch()
        probe.click("nav-SETTINGS")
        probe.await("theme panel") { hasText("Cor do NinaPlayer") }
        // Coral is chosen in one activity, and after a second launch NinaThemePreferences must
        // still return it.
        probe.clickText("Coral")
        val (_, restarted) = launch()
        restarted.click("nav-SETTINGS")
        restarted.await("theme panel") { hasText("Cor do NinaPlayer") }
        assertEquals(NinaAccent.CORAL, NinaThemePreferences(app).accent())
    }

    @Test
    fun healthShowsAnIncidentFromHomeAndRepairsIt() {
        OnboardingStore(app).complete()
        // An open TRANSCODE incident makes Home offer "Ver ajuda". After the repair, the
        // repository must hold no open incidents.
        DiagnosticReporter(app).report(FailureObservation(IncidentComponent.TRANSCODE, "write", "No space left on device", observedAtMillis = System.currentTimeMillis()))
        val (_, probe) = launch()
        probe.await("incident on Home") { hasText("Ver ajuda") }
        probe.clickText("Ver ajuda")
        probe.await("health screen") { hasText("Ajuda e diagnóstico") && hasText("Tentar reparar") }
        probe.clickText("Tentar reparar")
        probe.await("no open incident") { hasText("Nenhum problema encontrado ✓") }
        assertTrue(SqliteDiagnosticRepository(app).openIncidents().isEmpty())
    }

    @Test
    fun healthReadsAnIncidentWithTheLlmAndSendsItToSupport() {
        OnboardingStore(app).complete()
        DiagnosticReporter(app).report(FailureObservation(IncidentComponent.DOWNLOAD, "resolve", "algo estranho aconteceu", observedAtMillis = System.currentTimeMillis()))
        // The support endpoint property points the client at the stub. It is cleared only after
        // the stub has closed.
        SupportServerStub().use { support ->
            System.setProperty(SupportDiagnosticsClient.ENDPOINT_PROPERTY, support.baseUrl)
            launchWithProvider { _, probe ->
                probe.await("incident on Home") { hasText("Ver ajuda") }
                probe.clickText("Ver ajuda")
                probe.await("health screen") { hasText("Interpretar com IA") }
                probe.clickText("Interpretar com IA")
                probe.await("reading saved") { hasText("Pronto. A leitura foi salva") }
                probe.clickText("Enviar informações ao suporte")
                probe.await("report sent") { hasText("Relatório enviado com segurança.") }
                // Exactly one report must reach the stub.
                assertEquals(1, support.reports.size)
            }
        }
        System.clearProperty(SupportDiagnosticsClient.ENDPOINT_PROPERTY)
    }
}
