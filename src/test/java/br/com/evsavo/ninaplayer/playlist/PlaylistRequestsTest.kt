/*
 * Robolectric tests that drive PlaylistIntelligenceCoordinator end to end against the real SQLite
 * repositories, WorkManager and, where the planner is needed, a local LLM provider stub. Each test
 * adds tracks through LibraryFixtures, sends a request in Portuguese and checks the stored
 * playlists, candidates and queued work. Tests that touch the agent bind the engine and point it
 * at the stub before any request, and they run the suspend call through AgentHost.await instead of
 * runBlocking. Catalog enrichment, discovery and downloads are run by hand, so each test decides
 * when background work takes effect.
 */
package br.com.evsavo.ninaplayer.playlist

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.evsavo.ninaplayer.agent.AgentEngineClient
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.agent.PlaylistPlanningCoordinator
import br.com.evsavo.ninaplayer.catalog.CatalogScheduler
import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidate
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidateState
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.host.AgentHost
import br.com.evsavo.ninaplayer.host.DownloadHost
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.runPlaylistDiscovery
import br.com.evsavo.ninaplayer.host.startWorkManagerForHost
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import br.com.evsavo.ninaplayer.download.DownloadCoordinator
import br.com.evsavo.ninaplayer.runtime.PythonBridge
import br.com.evsavo.ninaplayer.stubs.LlmProviderStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistRequestsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var music: SqliteMusicRepository
    private lateinit var candidates: SqlitePlaylistCandidateRepository

    /**
     * A new coordinator for each call; it holds nothing of its own between requests, so any state
     * a test relies on lives in the repositories.
     */
    private fun intelligence() = PlaylistIntelligenceCoordinator(
        app,
        PlaylistPlanningCoordinator(AgentEngineClient(app), LlmSettingsStore(app), LlmApiKeyVault(app)),
    )

    /**
     * For requests answered without the planner; runBlocking waits for the suspend call on the
     * test thread.
     */
    private fun request(text: String) = runBlocking { intelligence().applyUserRequest(text) }

    @Before
    fun startHost() {
        // The host is set up before the repositories are built, so they open the storage of this
        // test's fresh process.
        LibraryHost.freshProcess(app)
        DownloadHost.install(app)
        startWorkManagerForHost(app)
        music = SqliteMusicRepository(app)
        candidates = SqlitePlaylistCandidateRepository(app)
    }

    @Test
    fun editOfAPlaylistInWordsReplacesItsTracksOrChangesNothing() {
        // Album names equal the titles, so in album order the first two are Flor de Lis and
        // Oceano, which is what the edit below expects.
        val (flor, oceano, _) = listOf("Flor de Lis", "Oceano", "Sina").map { addTrack(app, "Djavan", it, album = it) }
        val other = addTrack(app, "Gal", "Vapor")
        val domingo = music.applyPlaylistMutation(PlaylistMutation.Create(LibraryIds.playlist(), "Domingo", null, listOf(other.id)))

        // Five tracks are asked for and only three Djavan tracks exist, so the request fails and
        // the playlist keeps its single track.
        val short = request("Na playlist Domingo coloque 5 músicas do Djavan que já estão no aparelho")
        assertTrue(short is PlaylistApplyResult.Failed)
        assertEquals(listOf(other.id), music.findPlaylist(domingo.id)?.entries?.map { it.trackId })

        // The lowercase "domingo" still finds the playlist; the rename and the two Djavan tracks
        // replace its content, and Vapor is dropped.
        val applied = request(
            "Na playlist domingo renomeie para Djavan ao vivo e coloque 2 músicas do Djavan que já estão no aparelho",
        ) as PlaylistApplyResult.Applied
        assertEquals(PlaylistOperation.REPLACE_TRACKS, applied.operation)
        assertEquals("Djavan ao vivo", music.findPlaylist(domingo.id)?.name)
        assertEquals(listOf(flor.id, oceano.id), music.findPlaylist(domingo.id)?.entries?.map { it.trackId })
        assertEquals(2, applied.summary.playableLocalCount)
    }

    @Test
    fun requestForMusicOnTheDeviceMakesThenRefinesOnePlaylist() {
        val queen = listOf("Bicycle Race", "Innuendo").map { addTrack(app, "Queen", it).id }
        addTrack(app, "Abba", "Waterloo")

        // Only the two Queen tracks go into the new playlist, in the order they were added; Abba's
        // track is left out.
        val created = request("toca Queen") as PlaylistApplyResult.Applied
        assertEquals(PlaylistOperation.CREATE, created.operation)
        assertEquals("Queen no aparelho", created.playlist.name)
        assertEquals(queen, created.playlist.entries.map { it.trackId })
        assertTrue(created.summary.isComplete)

        // The same request in other wording refines the existing playlist instead of making a
        // second one, so the library still has exactly one playlist.
        val again = request("coloca queen") as PlaylistApplyResult.Applied
        assertEquals(PlaylistOperation.REFINE, again.operation)
        assertEquals(listOf(created.playlist.id), music.snapshot().playlists.map { it.id })
        assertEquals(queen, again.playlist.entries.map { it.trackId })
        // A search that the library cannot answer is reported and never sent to the web.
        assertTrue(request("procura Zeppelin") is PlaylistApplyResult.Failed)
    }

    @Test
    fun requestThatNeedsThePlannerEndsInAPlaylistOfLocalTracks() {
        // Both samba tracks share one album; the result is compared as a set because the planner's
        // order is not checked.
        val samba = listOf("Alvorada" to "Cartola", "Coisinha do Pai" to "Beth Carvalho")
            .map { (title, artist) -> addTrack(app, artist, title, album = "Samba de raiz").id }
        addTrack(app, "Metallica", "One", album = "Justice")
        AgentHost.bindAgentEngine(app)
        // The stub closes at the end of the block, so the provider address is used only inside it.
        LlmProviderStub(apiKey = "sk-local-test").use { provider ->
            AgentHost.useProvider(app, provider.baseUrl, "sk-local-test")
            // AgentHost.await runs the request while the bound engine and stub provider answer it.
            val applied = AgentHost.await {
                intelligence().applyUserRequest("Crie uma playlist \"Roda\" com músicas de samba")
            } as PlaylistApplyResult.Applied
            assertEquals(PlaylistOperation.CREATE, applied.operation)
            assertEquals("Roda", applied.playlist.name)
            assertEquals(samba.toSet(), applied.playlist.entries.map { it.trackId }.toSet())
            assertEquals(2, applied.summary.playableLocalCount)
        }
    }

    @Test
    fun selfUpdatingPlaylistFollowsTheCatalogTagsOfItsTracks() {
        val samba = addTrack(app, "Cartola", "Alvorada", genre = "Samba")
        addTrack(app, "Metallica", "One", genre = "Metal")
        AgentHost.bindAgentEngine(app)
        LlmProviderStub(apiKey = "sk-local-test").use { provider ->
            AgentHost.useProvider(app, provider.baseUrl, "sk-local-test")
            // Kicks the catalog scheduler, then runs the enqueued enrichment work by name, so tags
            // are stored before the next line; the first call gives the dynamic playlist tags to
            // match, the second lets it pick up the new track.
            fun enrich() = CatalogScheduler.kick(app).also { AgentHost.runEnqueuedWork(app, "ninaplayer-catalog-enrichment") }
            enrich()
            val applied = AgentHost.await {
                intelligence().applyUserRequest("Crie uma playlist \"Roda\" de samba que se atualiza sozinha")
            } as PlaylistApplyResult.Applied
            assertEquals(PlaylistMode.DYNAMIC, applied.playlist.mode)
            assertEquals(listOf(samba.id), applied.playlist.entries.map { it.trackId })

            // No request follows, so the new track can only reach the playlist through enrichment
            // updating the dynamic rule's matches.
            val arrived = addTrack(app, "Beth Carvalho", "Coisinha do Pai", genre = "Samba")
            enrich()
            assertEquals(setOf(samba.id, arrived.id), music.findPlaylist(applied.playlist.id)?.entries?.map { it.trackId }?.toSet())
        }
    }

    @Test
    fun discoveryTurnsRemoteCandidatesIntoDownloadsThatLandInThePlaylist() {
        // A local catalogue of one entry stands in for remote search: a 2 s WAV plus a JSON index
        // that PythonBridge reads through the system property.
        val dir = Files.createTempDirectory("nina-catalogue").toFile()
        silentWav(File(dir, "innuendo.wav"), seconds = 2)
        val entry = JSONObject().put("id", "innuendo001").put("file", "innuendo.wav").put("title", "Innuendo")
            .put("artist", "Queen").put("uploader", "Queen - Topic").put("durationSeconds", 391)
        File(dir, "catalog.json").writeText(JSONObject().put("entries", JSONArray().put(entry)).toString())
        System.setProperty(PythonBridge.CATALOGUE_PROPERTY, File(dir, "catalog.json").path)
        val playlist = music.applyPlaylistMutation(PlaylistMutation.Create(LibraryIds.playlist(), "Pedidos", null, emptyList()))
        // One candidate matches the catalogue entry and one matches nothing, so both outcomes of a
        // single discovery run are checked.
        val found = candidates.upsert(candidate(playlist.id, "Queen", "Innuendo"))
        val unknown = candidates.upsert(candidate(playlist.id, "Ninguém", "Canção Inexistente"))

        PlaylistDiscoveryScheduler.kick(app)
        // Discovery is run directly after being scheduled, so its effects are in place when the
        // asserts run.
        runPlaylistDiscovery(app)

        val queued = requireNotNull(candidates.get(found.id))
        assertEquals(PlaylistCandidateState.DOWNLOAD_QUEUED, queued.state)
        // The expected source URL is built from the catalogue entry's id; the download job must
        // carry the same URL.
        assertEquals("https://www.youtube.com/watch?v=innuendo001", queued.sourceUrl)
        assertEquals(queued.sourceUrl, DownloadCoordinator(app).get(DownloadJobId(queued.downloadJobId!!))?.source?.url)
        // The unmatched candidate waits for review and no download is queued for it.
        assertEquals(PlaylistCandidateState.NEEDS_REVIEW, candidates.get(unknown.id)?.state)

        // Running the download imports the file as a library track, which must then appear in the
        // playlist and mark its candidate READY.
        DownloadHost.runScheduledJobs(app)
        val landed = music.snapshot().tracks.single { it.title == "Innuendo" }
        assertEquals(listOf(landed.id), music.findPlaylist(playlist.id)?.entries?.map { it.trackId })
        assertEquals(PlaylistCandidateState.READY, candidates.get(found.id)?.state)
    }

    @Test
    fun starterPlaylistsAreSeededOnceTheLibraryIsBigEnough() {
        // Seven tracks are not enough to seed anything; the eighth, a Dance track, brings the
        // seeder to three playlists.
        repeat(7) { addTrack(app, "Artista $it", "Canção $it") }
        assertEquals(0, NinaPlaylistSeeder(app).seedIfUseful())
        val summer = addTrack(app, "Nina", "Amor de verão", genre = "Dance")

        assertEquals(3, NinaPlaylistSeeder(app).seedIfUseful())
        val seeded = music.snapshot().playlists.associateBy { it.name }
        assertEquals(setOf("Cantinho confortável", "Românticas da Nina", "Energia boa, sem gritaria"), seeded.keys)
        // The comfort playlist takes all eight tracks, while the romantic one takes only the Dance
        // track.
        assertEquals(8, seeded.getValue("Cantinho confortável").entries.size)
        assertEquals(listOf(summer.id), seeded.getValue("Românticas da Nina").entries.map { it.trackId })
        assertTrue(seeded.values.all { it.mode == PlaylistMode.HYBRID && it.dynamicRule != null })
        // A third call seeds nothing, so seeding happens once even when the library still
        // qualifies.
        assertEquals(0, NinaPlaylistSeeder(app).seedIfUseful())
    }

    @Test
    fun openingADynamicPlaylistActivatesItsDeferredCandidates() {
        // A HYBRID playlist with the default rule, so it counts as dynamic when opened.
        val playlist = music.applyPlaylistMutation(
            PlaylistMutation.Create(LibraryIds.playlist(), "Noite", null, emptyList(), PlaylistMode.HYBRID, DynamicPlaylistRule()),
        )
        val deferred = candidates.upsert(candidate(playlist.id, "Cartola", "O Mundo é um Moinho", PlaylistCandidateState.DEFERRED))

        // One deferred candidate is activated: it moves back to NEEDS_RESOLUTION and exactly one
        // discovery run is enqueued.
        assertEquals(1, intelligence().activateDeferredCandidates(playlist.id))
        assertEquals(PlaylistCandidateState.NEEDS_RESOLUTION, candidates.get(deferred.id)?.state)
        assertEquals(1, pendingDiscoveryRuns())
    }

    @Test
    fun outstandingDiscoveryIsRecoveredOnStart() {
        val playlist = music.applyPlaylistMutation(PlaylistMutation.Create(LibraryIds.playlist(), "Pedidos", null, emptyList()))
        val stuck = candidates.upsert(candidate(playlist.id, "Elis", "Madalena"))
        // A run that claimed the candidate and died leaves a lease that has run out.
        candidates.claimNext("gone-worker", nowMillis = 1_000, leaseMillis = 10)
        // Claiming alone queues no work, so the run counted after recovery can only come from
        // recoverOutstanding.
        assertEquals(0, pendingDiscoveryRuns())

        // Recovery finds the one expired claim, sets the candidate to RETRY and enqueues one
        // discovery run.
        assertEquals(1, intelligence().recoverOutstanding())
        assertEquals(PlaylistCandidateState.RETRY, candidates.get(stuck.id)?.state)
        assertEquals(1, pendingDiscoveryRuns())
    }

    /**
     * The candidate id comes from the playlist id and "artist|title", so the same song in the same
     * playlist always gets the same id; timestamps are fixed at 1.
     */
    private fun candidate(
        playlistId: PlaylistId,
        artist: String,
        title: String,
        state: PlaylistCandidateState = PlaylistCandidateState.NEEDS_RESOLUTION,
    ) = PlaylistCandidate(
        id = LibraryIds.playlistCandidate(playlistId.value, "$artist|$title"),
        playlistId = playlistId,
        artist = artist,
        title = title,
        state = state,
        createdAtEpochMillis = 1,
        updatedAtEpochMillis = 1,
    )

    /**
     * Counts only ENQUEUED work tagged with the discovery worker's class name, blocking on the
     * WorkManager future.
     */
    private fun pendingDiscoveryRuns(): Int = WorkManager.getInstance(app)
        .getWorkInfosByTag(PlaylistDiscoveryWorker::class.java.name).get()
        .count { it.state == WorkInfo.State.ENQUEUED }
}
