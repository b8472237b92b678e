/*
 * Checks the JSON codecs that carry invocations to the engine and turn model answers into
 * companion turns, playlist plans and catalog results, plus the usage repository's sums. Inputs
 * include prose around the JSON, blank or unknown values and out-of-range numbers. Each test
 * compares against exact expected values or expects a throw. Only the usage test touches storage,
 * and it resets storage first with LibraryHost.freshProcess.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import br.com.evsavo.ninaplayer.core.agent.CompanionActionType
import br.com.evsavo.ninaplayer.core.agent.LlmAnswer
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmProviderUsageSummary
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LlmSelection
import br.com.evsavo.ninaplayer.core.agent.LlmTokenUsage
import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.RecordingKind
import br.com.evsavo.ninaplayer.core.catalog.TagProvenance
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.player.PlayerUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The JSON codecs between the app, the engine and the model, and the usage sums. */
@RunWith(RobolectricTestRunner::class)
class AgentRulesTest {
    /**
     * Passes when the block throws anything, including a failed assertion inside it.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun invocationsCrossTheBinderUnchangedAndDecodeWithDefaults() {
        val invocation = LlmInvocation("r1", LlmScenario.CATALOG_ENRICHMENT, LlmSelection("custom", "frontier", "m1", "http://127.0.0.1:1/v1", false), "u", "s", "{}")
        assertEquals(invocation, AgentJsonCodec.decode(AgentJsonCodec.encode(invocation)))
        // A selection given only its provider id, with a null context, must survive the round trip
        // too.
        val bare = invocation.copy(selection = LlmSelection("openai"), contextText = null)
        assertEquals(bare, AgentJsonCodec.decode(AgentJsonCodec.encode(bare)))
        // Hand-written JSON with only the provider id for the selection and contextText as the
        // string null must decode to the same bare invocation.
        assertEquals(bare, AgentJsonCodec.decode("""{"requestId":"r1","scenario":"CATALOG_ENRICHMENT","providerId":"openai","userText":"u","systemText":"s","contextText":"null"}"""))
        // An unknown scenario name is rejected.
        fails { AgentJsonCodec.decode("""{"requestId":"r1","scenario":"CHAT","providerId":"openai","userText":"u","systemText":"s"}""") }
    }

    @Test
    fun companionAnswersBecomeTurnsWithActionsOnTheCurrentTrackOnly() {
        // The title is blank, so the proposal's label falls back to Faixa atual.
        val playing = PlayerUiState(
            connected = true, title = " ", artist = "Gal Costa", album = null, artworkUri = null, queueName = null, playlistId = null,
            trackId = "t1", isPlaying = true, playWhenReady = true, positionMs = 0, durationMs = null, currentIndex = 0,
            queueSize = 1, canSkipPrevious = false, canSkipNext = false,
        )
        // The JSON sits in a code fence with a padded reply. The action id joins question id and
        // type, as in q1:DELETE_CURRENT_TRACK.
        val turn = CompanionResponseJsonCodec.parse("```json\n{\"reply\":\" Pronto \",\"action\":{\"type\":\"DELETE_CURRENT_TRACK\",\"reason\":null}}\n```", "q1", playing)
        assertEquals("Pronto", turn.reply)
        assertEquals(CompanionActionProposal("q1:DELETE_CURRENT_TRACK", "q1", CompanionActionType.DELETE_CURRENT_TRACK, TrackId("t1"), null, "Gal Costa", "Faixa atual", null), turn.action)
        assertNull(CompanionResponseJsonCodec.parse("""{"reply":"x","action":{"type":"NONE"}}""", "q", playing).action)
        // Removing from a playlist needs a current playlistId: without one no action is proposed,
        // and with p1 the action carries it.
        assertNull(CompanionResponseJsonCodec.parse("""{"reply":"x","action":{"type":"REMOVE_CURRENT_FROM_PLAYLIST"}}""", "q", playing).action)
        assertEquals(PlaylistId("p1"), CompanionResponseJsonCodec.parse("""{"reply":"x","action":{"type":"REMOVE_CURRENT_FROM_PLAYLIST"}}""", "q", playing.copy(playlistId = "p1")).action?.playlistId)
        // Without a current track id, a track action is dropped.
        assertNull(CompanionResponseJsonCodec.parse("""{"reply":"x","action":{"type":"SAVE_CURRENT_FOR_LATER"}}""", "q", playing.copy(trackId = null)).action)
        // An unknown action type throws, and so does a blank reply.
        fails { CompanionResponseJsonCodec.parse("""{"reply":"x","action":{"type":"PLAY_ALL"}}""", "q", playing) }
        fails { CompanionResponseJsonCodec.parse("""{"reply":"  "}""", "q", playing) }
    }

    @Test
    fun playlistPlansAreCutFromTheAnswerAndTheirRulesClamped() {
        // The object sits between prose and a second object, and the brace pair inside a string
        // value must not end it early.
        val plan = PlaylistPlanJsonCodec.parse(
            """Aqui: {"operation":"EXTEND","targetPlaylistId":"p1","displayName":"Praia {verão}","playlistMode":"null",
            "dynamicRule":{"targetTrackCount":900,"include":[{"facet":"VIBE","value":"alegre"}]},
            "tracks":[{"artist":"A","title":"B","localTrackId":"t1","sourceUrl":"","referenceMode":null}]} fim {"x":1}""",
        )
        assertEquals(PlaylistOperation.EXTEND to PlaylistId("p1"), plan.operation to plan.targetPlaylistId)
        assertEquals("Praia {verão}", plan.displayName)
        assertNull(plan.playlistMode)
        // targetTrackCount 900 is clamped to 500, and an include rule with no minConfidence gets
        // 0.65.
        assertEquals(DynamicPlaylistRule(500, plan.dynamicRule!!.include), plan.dynamicRule)
        assertEquals(CatalogFacet.VIBE to 0.65, plan.dynamicRule!!.include.single().let { it.facet to it.minConfidence })
        // An empty sourceUrl becomes null, as does a playlistMode given as the string null.
        assertEquals(TrackId("t1") to null, plan.tracks.single().let { it.localTrackId to it.sourceUrl })
        // An unknown operation and an object cut off before its closing brace both throw.
        fails { PlaylistPlanJsonCodec.parse("""{"operation":"MERGE","displayName":"x","tracks":[]}""") }
        fails { PlaylistPlanJsonCodec.parse("""{"operation":"CREATE","displayName":"x" """) }
    }

    @Test
    fun catalogAnswersKeepTheUsablePartsAndClampConfidence() {
        // Of the four tag entries only the first survives: COLOR is not a facet, ERA has a blank
        // value and x is not an object.
        val result = CatalogEnrichmentJsonCodec.parse(
            """Resultado: {"tags":[{"facet":"vibe","value":" alegre ","confidence":1.4,"sourceUrl":"ftp://x"},{"facet":"COLOR","value":"azul"},{"facet":"ERA","value":" "},"x"],
            "recording":{"kind":"live","relation":"COVER_OF","releaseYear":1850,"confidence":-1},"work":{"title":" "},
            "suggestedPrompts":["curta","Mais samba para o fim de tarde","Uma roda de samba em casa","Terceira frase longa o bastante"]}""",
            TrackId("t1"), TagProvenance.MODEL_KNOWLEDGE, "custom", "m1", false,
        )
        val tag = result.tags.single()
        // Facet case is ignored, the value is trimmed, confidence 1.4 is clamped to 1.0 and the
        // ftp source is dropped.
        assertEquals(listOf<Any?>(CatalogFacet.VIBE, "alegre", 1.0, null), listOf(tag.facet, tag.value, tag.confidence, tag.sourceUrl))
        // Release year 1850 is dropped and confidence -1 is raised to 0.0.
        assertEquals(listOf<Any?>(RecordingKind.LIVE, null, 0.0), listOf(result.recording.kind, result.recording.releaseYear, result.recording.confidence))
        assertNull(result.work)
        // Of the four suggested prompts, only the second and third are expected back.
        assertEquals(listOf("Mais samba para o fim de tarde", "Uma roda de samba em casa"), result.suggestedPrompts)
        // Text with no JSON object throws.
        fails { CatalogEnrichmentJsonCodec.parse("sem json", TrackId("t1"), TagProvenance.MODEL_KNOWLEDGE, null, null, false) }
    }

    @Test
    fun usageIsSummedOverallAndPerProvider() {
        val app = RuntimeEnvironment.getApplication()
        LibraryHost.freshProcess(app)
        val repository = SqliteLlmUsageRepository(app)
        fun call(id: String) = LlmInvocation(id, LlmScenario.MUSIC_COMPANION, LlmSelection("custom"), "u", "s")
        repository.record(call("a"), LlmAnswer("x", "custom", "m", usage = LlmTokenUsage(inputTokens = 120, outputTokens = 30, cachedInputTokens = 5)))
        // Same request id as the first record; the expected input sum of 120 rather than 1119
        // shows this record is not counted.
        repository.record(call("a"), LlmAnswer("x", "custom", "m", usage = LlmTokenUsage(inputTokens = 999, outputTokens = 1)))
        repository.record(call("b"), LlmAnswer("x", "openai", "m", usage = LlmTokenUsage(totalTokens = 400, reasoningTokens = 7)))
        // Not provider-reported: it counts as a call and its 3 output tokens are summed, but it is
        // not a call with metrics and adds nothing to the total.
        repository.record(call("c"), LlmAnswer("x", "openai", "m", usage = LlmTokenUsage(outputTokens = 3, providerReported = false)))
        // An attempt without metrics still counts as a call for its provider.
        repository.recordAttemptWithoutMetrics(call("d"), "custom", "m")

        val usage = repository.snapshot()
        // The four calls are a, b, c and d; only a and b carry metrics.
        assertEquals(listOf(4, 2), listOf(usage.calls, usage.callsWithMetrics))
        // The total is a's 120 + 30 = 150 plus b's reported 400, giving 550.
        assertEquals(listOf(120L, 33L, 550L, 5L, 7L), listOf(usage.inputTokens, usage.outputTokens, usage.totalTokens, usage.cachedInputTokens, usage.reasoningTokens))
        // The row for b and c comes first; the custom row holds a and d, with only a's numbers.
        assertEquals(
            listOf(LlmProviderUsageSummary("openai", 2, 1, 0, 3, 400, 0, 7), LlmProviderUsageSummary("custom", 2, 1, 120, 30, 150, 5, 0)),
            usage.byProvider,
        )
    }
}
