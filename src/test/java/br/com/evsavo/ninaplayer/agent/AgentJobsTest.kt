/*
 * Runs the agent features under Robolectric through AgentEngineClient and the coordinators, with
 * an LlmProviderStub answering at its baseUrl. setUp resets process state, binds the agent engine
 * and points it at the stub with the key the stub accepts, and tearDown closes the stub. Each test
 * then calls through AgentHost.await and checks what is returned or stored. Tests steer the stub's
 * next answers through forcedStatus and brokenAnswer, and the last test drives the engine binding
 * by hand.
 */
package br.com.evsavo.ninaplayer.agent

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.DeadObjectException
import org.robolectric.RuntimeEnvironment
import androidx.work.ListenableWorker
import br.com.evsavo.ninaplayer.catalog.CatalogScheduler
import br.com.evsavo.ninaplayer.core.agent.CompanionActionType
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LlmSelection
import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlanValidator
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackState
import br.com.evsavo.ninaplayer.core.catalog.TagProvenance
import br.com.evsavo.ninaplayer.core.diagnostics.FailureClassifier
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import br.com.evsavo.ninaplayer.host.AgentHost
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.bindServiceForHost
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.player.PlayerUiState
import br.com.evsavo.ninaplayer.playlist.addTrack
import br.com.evsavo.ninaplayer.stubs.LlmProviderStub
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The agent's jobs, through the app's service and coordinators, against the provider stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class AgentJobsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The stub accepts this key; other keys are used below to get auth and configuration failures.
     */
    private val provider = LlmProviderStub(apiKey = "sk-local-test")
    /**
     * Lazy, so each is first built inside a test, after setUp has reset the process.
     */
    private val client by lazy { AgentEngineClient(app) }
    private val settings by lazy { LlmSettingsStore(app) }
    private val vault by lazy { LlmApiKeyVault(app) }

    @Before
    fun setUp() {
        LibraryHost.freshProcess(app)
        AgentHost.bindAgentEngine(app)
        AgentHost.useProvider(app, provider.baseUrl, "sk-local-test")
    }

    @After
    fun tearDown() = provider.close()

    @Test
    fun providerAndKeyAreSavedAndACallWithoutAKeyFails() {
        settings.save(LlmSelection("mistral"))
        assertEquals(LlmSelection("mistral"), LlmSettingsStore(app).load())
        // The key is saved with spaces around it; the vault is expected to trim them and keep the
        // key out of the plain preferences checked below.
        vault.put("groq", " gsk-123 ")
        assertEquals("gsk-123", LlmApiKeyVault(app).get("groq"))
        assertFalse(app.getSharedPreferences("ninaplayer_llm", 0).all.values.contains("gsk-123"))

        // The selected provider id has no key in the vault, since the key was stored under another
        // id. The call is therefore expected to fail as configuration and not be retryable.
        val result = AgentHost.await { MusicCompanionCoordinator(client, settings, vault).ask("Quem canta?", playing(), null) }
        val failure = (result as CompanionCallResult.Failure).failure
        assertEquals(LlmFailureKind.CONFIGURATION, failure.kind)
        assertFalse(failure.retryable)
    }

    @Test
    fun companionAnswersAboutTheTrackPlayingWithTheActionAsked() {
        // The library holds two tracks by the playing artist, which the reply is expected to count
        // as "2 faixa".
        val track = addTrack(app, "Elis Regina", "Águas de Março", album = "Elis & Tom")
        addTrack(app, "Elis Regina", "Como Nossos Pais")
        val result = AgentHost.await {
            MusicCompanionCoordinator(client, settings, vault)
                .ask("Quero mais dessa cantora", playing(track.id.value, "Elis Regina", "Águas de Março"), SqliteMusicRepository(app).snapshot())
        }
        val turn = (result as CompanionCallResult.Success).turn
        assertTrue(turn.reply, turn.reply.contains("Águas de Março") && turn.reply.contains("2 faixa"))
        // The proposed action must also target the playing track's id, checked next.
        assertEquals(CompanionActionType.FIND_MORE_BY_CURRENT_ARTIST, turn.action?.type)
        assertEquals(track.id, turn.action?.trackId)
    }

    @Test
    fun plannerReturnsAPlanOfLocalTracksThatTheCodecAndValidatorAccept() {
        // Only the Beth Carvalho track is on an album named Samba de Roda. The plan is expected to
        // hold that track alone, not the one tagged with genre Samba.
        addTrack(app, "Cartola", "As Rosas Não Falam", genre = "Samba")
        val roda = addTrack(app, "Beth Carvalho", "Coisinha do Pai", album = "Samba de Roda")
        addTrack(app, "Metallica", "One", genre = "Metal")
        val library = SqliteMusicRepository(app).snapshot()

        val result = AgentHost.await { PlaylistPlanningCoordinator(client, settings, vault).researchAndPlan("Crie uma playlist \"Roda\" com músicas de samba", library) }
        val plan = PlaylistPlanJsonCodec.parse((result as AgentCallResult.Success).answer.text)
        // An empty list from the validator means no rule was broken, with every planned id checked
        // against the library's ids.
        assertEquals(emptyList<String>(), PlaylistPlanValidator.validate(plan, knownTrackIds = library.tracks.map { it.id }.toSet()))
        assertEquals(PlaylistOperation.CREATE, plan.operation)
        assertEquals("Roda", plan.displayName)
        assertEquals(listOf(roda.id), plan.tracks.map { it.localTrackId })
    }

    @Test
    fun catalogWorkerKickedBySchedulerTagsTheLibrary() {
        val track = addTrack(app, "Tom Jobim", "Wave (Ao Vivo)", genre = "Bossa Nova")
        // runEnqueuedWork runs the work enqueued under this name after kick, and its worker result
        // must be success.
        CatalogScheduler.kick(app)
        assertEquals(ListenableWorker.Result.success(), AgentHost.runEnqueuedWork(app, "ninaplayer-catalog-enrichment"))

        val profile = SqliteCatalogRepository(app).profiles(listOf(track.id)).getValue(track.id)
        assertEquals(CatalogTrackState.MODEL_ENRICHED, profile.state)
        assertTrue(profile.tags.toString(), profile.tags.any { it.facet == CatalogFacet.VIBE && it.value == "tranquila" && it.provenance == TagProvenance.MODEL_KNOWLEDGE })
        // The work title is expected without the parenthesised live suffix of the track title.
        assertEquals("Wave", profile.work?.title)
    }

    @Test
    fun diagnosticInterpretationIsAttachedToTheIncident() {
        val repository = SqliteDiagnosticRepository(app)
        val raw = "HTTP 429 too many requests"
        // The incident is stored with the classifier's diagnosis of the raw text, and the
        // interpretation must name that diagnosis's repair disposition.
        val incident = repository.record(FailureObservation(IncidentComponent.DOWNLOAD, "resolve", raw, observedAtMillis = 1L), FailureClassifier.classify(raw))

        val result = AgentHost.await { DiagnosticInterpretationCoordinator(client, settings, vault, repository).interpret(incident) }
        assertTrue(result is AgentCallResult.Success)
        val stored = repository.get(incident.id)!!
        assertTrue(stored.llmInterpretation!!, stored.llmInterpretation!!.contains("DOWNLOAD") && stored.llmInterpretation!!.contains(incident.diagnosis.repairDisposition.name))
        // The provider configured in setUp is recorded under the id custom.
        assertEquals("custom", stored.llmProviderId)
    }

    @Test
    fun eachCallIsRecordedAndSummedPerProvider() {
        val answer = (AgentHost.await { client.invoke(invocation("r1"), "sk-local-test") } as AgentCallResult.Success).answer
        // The second call gets status 500, so it counts as a call but brings no usage metrics.
        provider.forcedStatus = 500
        AgentHost.await { client.invoke(invocation("r2"), "sk-local-test") }

        val usage = SqliteLlmUsageRepository(app).snapshot()
        assertEquals(2, usage.calls)
        assertEquals(1, usage.callsWithMetrics)
        // Token totals come only from the first, successful call.
        assertEquals(answer.usage!!.totalTokens, usage.totalTokens)
        assertEquals(listOf("custom" to 2), usage.byProvider.map { it.providerId to it.calls })
    }

    @Test
    fun providerErrorsAndABrokenAnswerEndAsTheirFailures() {
        fun failure(key: String = "sk-local-test") =
            (AgentHost.await { client.invoke(invocation(), key) } as AgentCallResult.Failure).failure
        // failure runs one call with the given key and expects a Failure. The stub's settings
        // persist between calls, so each is changed just before the case it steers.
        assertEquals(LlmFailureKind.AUTH to 401, failure("sk-wrong").let { it.kind to it.httpStatus })
        assertEquals(LlmFailureKind.CONFIGURATION, failure("").kind)
        provider.forcedStatus = 429
        assertEquals(LlmFailureKind.RATE_LIMIT to true, failure().let { it.kind to it.retryable })
        provider.forcedStatus = 500
        assertEquals(LlmFailureKind.PROVIDER to 500, failure().let { it.kind to it.httpStatus })
        // forcedStatus is cleared first, so the broken answer arrives with a success status and is
        // judged on its content.
        provider.forcedStatus = null
        provider.brokenAnswer = true
        assertEquals(LlmFailureKind.BAD_RESPONSE, failure().kind)
    }

    @Test
    fun aSideThatDiesMidCallEndsItWithNoCrashAndNoBindingLeft() {
        // The client died: the service's answer and its fallback failure find the callback dead.
        val intent = Intent(app, AgentEngineService::class.java)
        // Builds the engine service directly and takes its binder as IAgentEngine, so these two
        // calls bypass AgentEngineClient.
        val engine = IAgentEngine.Stub.asInterface(Robolectric.buildService(AgentEngineService::class.java, intent).create().get().onBind(intent))
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught errors from any thread instead of letting them end the run; the
        // original handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> synchronized(crashes) { crashes += error } }
        val answered = CountDownLatch(1)
        try {
            // Both callbacks throw DeadObjectException, as a dead client's would, so the engine
            // must absorb it on its success path and on its failure fallback.
            engine.invoke(AgentJsonCodec.encode(invocation()), "sk-local-test", object : IAgentEngineCallback.Stub() {
                override fun onSuccess(requestId: String, responseJson: String) = throw DeadObjectException()
                override fun onFailure(requestId: String, failureJson: String) = throw DeadObjectException()
            })
            // A second call with an empty key ends in one of its callbacks. That, plus 300 ms
            // more, gives the first call time to throw.
            engine.invoke(AgentJsonCodec.encode(invocation()), "", object : IAgentEngineCallback.Stub() {
                override fun onSuccess(requestId: String, responseJson: String) = answered.countDown()
                override fun onFailure(requestId: String, failureJson: String) = answered.countDown()
            })
            assertTrue(answered.await(30, TimeUnit.SECONDS))
            Thread.sleep(300)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Any collected error means a throwing callback escaped the engine.
        assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })

        // The engine died while the call waited: the call fails and its binding is released.
        val host = shadowOf(app as Application)
        // The engine registered for intent never calls back, so the client's call through it only
        // ends when the binding drops.
        bindServiceForHost(app, intent, object : IAgentEngine.Stub() {
            override fun invoke(requestJson: String, apiKey: String, callback: IAgentEngineCallback) = Unit
        })
        // runBlocking on another thread leaves the test thread free to drive the main looper and
        // break the connection.
        val call = CompletableFuture.supplyAsync { runBlocking { client.invoke(invocation(), "sk-local-test") } }
        // Waits until the client has bound, since only then is there a connection to disconnect.
        while (host.boundServiceConnections.isEmpty()) Thread.sleep(5)
        ShadowLooper.idleMainLooper()
        // Delivers the engine's death to the single bound connection.
        host.boundServiceConnections.single().onServiceDisconnected(intent.component)
        assertEquals(LlmFailureKind.PROVIDER, (call.get(30, TimeUnit.SECONDS) as AgentCallResult.Failure).failure.kind)
        // No connection may remain bound once the call has failed.
        assertTrue(host.boundServiceConnections.isEmpty())
    }

    /**
     * Uses whatever selection the settings store holds at call time; the request id defaults to r.
     */
    private fun invocation(id: String = "r") =
        LlmInvocation(id, LlmScenario.MUSIC_COMPANION, settings.load(), "Oi", "Responda curto.")

    /**
     * A connected, playing state with one queued item; only the track fields vary between tests.
     */
    private fun playing(trackId: String? = null, artist: String? = null, title: String? = null) = PlayerUiState(
        connected = true, title = title, artist = artist, album = null, artworkUri = null, queueName = null, playlistId = null,
        trackId = trackId, isPlaying = true, playWhenReady = true, positionMs = 0, durationMs = null, currentIndex = 0,
        queueSize = 1, canSkipPrevious = false, canSkipNext = false,
    )
}
