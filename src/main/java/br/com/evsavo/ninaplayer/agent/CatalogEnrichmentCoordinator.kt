/*
 * Fills a private music catalog in two stages: seeding local metadata and queueing tracks, then
 * running one queued job at a time through an LLM. seedAndEnqueueMissing builds a profile from
 * local tags for unseeded tracks and queues a job for each track whose profile still needs work
 * and has no active job. runOne claims a leased job from CatalogRepository and checks that the
 * track and an API key exist. It then asks the model from its own knowledge, optionally runs a
 * web-research pass over that draft, and persists the merged result. Each outcome ends the lease
 * through complete, retry or waitForProvider, always with the same owner that claimed it.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.AgentPromptPolicy
import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LlmSelection
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentJobState
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentResult
import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentRules
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.CatalogLocalMetadataRules
import br.com.evsavo.ninaplayer.core.catalog.CatalogMetadataFactory
import br.com.evsavo.ninaplayer.core.catalog.CatalogRepository
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackState
import br.com.evsavo.ninaplayer.core.catalog.LocalCatalogMetadata
import br.com.evsavo.ninaplayer.core.catalog.MusicalWorkCandidate
import br.com.evsavo.ninaplayer.core.catalog.RecordingClassification
import br.com.evsavo.ninaplayer.core.catalog.TagProvenance
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.TrackId
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Holds no mutable state of its own; all job and profile state lives in the catalog repository, so
 * several coordinators can share it and are kept apart only by the claim lease and owner string.
 */
class CatalogEnrichmentCoordinator(
    private val catalog: CatalogRepository,
    private val agent: AgentEngineClient,
    private val settings: LlmSettingsStore,
    private val vault: LlmApiKeyVault,
) {
    companion object {
        /**
         * Ten minutes, that is 600,000 ms, for which a claimed job stays reserved to its owner.
         */
        const val LEASE_MILLIS = 10 * 60_000L
    }

    /**
     * Returns how many jobs this pass queued, not how many tracks it seeded; a second pass over an
     * unchanged library queues nothing new while earlier jobs are still active.
     */
    fun seedAndEnqueueMissing(
        library: LibrarySnapshot,
        nowMillis: Long = System.currentTimeMillis(),
    ): Int {
        var queued = 0
        library.tracks.forEach { track ->
            val metadata = CatalogMetadataFactory.from(track, library.assetsFor(track.id))
            var profile = catalog.profile(track.id)
            // Only tracks with no profile or an UNENRICHED one are seeded, so later model or user
            // results are never overwritten by local tags here.
            if (profile == null || profile.state == CatalogTrackState.UNENRICHED) {
                val localTags = CatalogLocalMetadataRules.seedTags(metadata)
                // When local rules yield no recording, artist and year are used directly: with a
                // year the confidence is 0.75 and evidence is set; without one the confidence is
                // 0.0 and evidence stays null.
                val localRecording = CatalogLocalMetadataRules.seedRecording(metadata)
                    ?: RecordingClassification(
                        performer = track.artist,
                        releaseYear = track.year,
                        confidence = if (track.year != null) 0.75 else 0.0,
                        provenance = TagProvenance.LOCAL_METADATA,
                        evidence = track.year?.let { "Artista/ano presentes nos metadados locais" },
                    )
                // The profile is replaced by what persistEnrichment returns, so the state check
                // below sees the seeded state rather than the stale or missing one.
                profile = catalog.persistEnrichment(
                    CatalogEnrichmentResult(
                        trackId = track.id,
                        tags = localTags,
                        recording = localRecording,
                    ),
                    atMillis = nowMillis,
                )
            }
            // Profiles in any other state are treated as done and get no job.
            if (profile.state in setOf(
                    CatalogTrackState.UNENRICHED,
                    CatalogTrackState.METADATA_ONLY,
                    CatalogTrackState.NEEDS_REVIEW,
                )
            ) {
                val existing = catalog.job(track.id)
                // A job counts as active unless it has reached COMPLETE or FAILED; queued, claimed
                // or waiting jobs block a duplicate enqueue.
                val active = existing != null && existing.state !in setOf(
                    CatalogEnrichmentJobState.COMPLETE,
                    CatalogEnrichmentJobState.FAILED,
                )
                if (!active) {
                    catalog.enqueue(
                        trackId = track.id,
                        allowWebResearch = true,
                        nowMillis = nowMillis,
                    )
                    queued++
                }
            }
        }
        return queued
    }

    suspend fun runOne(
        library: LibrarySnapshot,
        owner: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): CatalogRunResult {
        // The lease lets this owner hold the job for LEASE_MILLIS; every later repository call
        // passes the same owner to release or advance it.
        val job = catalog.claimNext(owner, nowMillis, LEASE_MILLIS) ?: return CatalogRunResult.NoWork
        val track = library.tracks.firstOrNull { it.id == job.trackId }
        // A job whose track is not in this snapshot is retried after one minute instead of failed,
        // since the track may show up in a later snapshot.
        if (track == null) {
            catalog.retry(
                trackId = job.trackId,
                owner = owner,
                nowMillis = nowMillis,
                nextAttemptAtMillis = nowMillis + 60_000L,
                error = "Faixa não encontrada no snapshot local",
            )
            return CatalogRunResult.RetryScheduled(job.trackId)
        }

        val selection = settings.load()
        val key = vault.get(selection.providerId)
        // No LLM call is made without a key; the job moves to a waiting state instead of burning
        // retry attempts.
        if (key.isNullOrBlank()) {
            catalog.waitForProvider(
                trackId = job.trackId,
                owner = owner,
                nowMillis = nowMillis,
                error = "Chave de ${selection.providerId} ainda não configurada",
            )
            return CatalogRunResult.WaitingForProvider(job.trackId)
        }

        val metadata = CatalogMetadataFactory.from(track, library.assetsFor(track.id))
        val existing = catalog.profile(track.id)
        // First phase with web research forced off; a failure returns straight out of runOne from
        // inside the inline let and when, so nothing is persisted for this phase.
        val modelResult = invokePhase(
            metadata = metadata,
            existing = existing,
            requestedFacets = job.requestedFacets,
            selection = selection.copy(allowWebResearch = false),
            apiKey = key,
            phase = "MODEL_KNOWLEDGE",
            draft = null,
        ).let { outcome ->
            when (outcome) {
                is PhaseResult.Failure ->
                    return handleFailure(job.trackId, owner, nowMillis, job.attemptCount, outcome.failure)

                is PhaseResult.Success -> outcome.result
            }
        }
        var merged = modelResult
        val existingTags = (existing?.tags ?: emptyList())
        // This union of stored and model tags is used only to decide whether research is needed;
        // merged itself keeps just the model's tags.
        val mergedModelTags = CatalogEnrichmentRules.mergeTags(existingTags, merged.tags)
        // An unknown provider id counts as unable to search.
        val canSearch = BuiltInLlmProviders.byId(selection.providerId)?.supportsNativeWebSearch == true
        // Research happens only when the job, the user setting and the provider all allow it and
        // the rules find the draft lacking.
        val shouldResearch = job.allowWebResearch &&
            selection.allowWebResearch &&
            canSearch &&
            CatalogEnrichmentRules.needsWebResearch(
                metadata = metadata,
                proposedTags = mergedModelTags,
                recording = merged.recording,
                work = merged.work,
            )
        if (shouldResearch) {
            when (
                val research = invokePhase(
                    metadata = metadata,
                    existing = existing,
                    requestedFacets = job.requestedFacets,
                    selection = selection.copy(allowWebResearch = true),
                    apiKey = key,
                    phase = "SELECTIVE_WEB_RESEARCH",
                    draft = merged,
                )
            ) {
                is PhaseResult.Success -> {
                    // Tags are merged, recording and work are picked by provenance rank, and
                    // suggested prompts are deduplicated and capped at three, with model prompts
                    // ahead of research ones.
                    merged = merged.copy(
                        tags = CatalogEnrichmentRules.mergeTags(merged.tags, research.result.tags),
                        recording = chooseRecording(merged.recording, research.result.recording),
                        work = chooseWork(merged.work, research.result.work),
                        researchPerformed = research.result.researchPerformed,
                        providerId = research.result.providerId ?: merged.providerId,
                        model = research.result.model ?: merged.model,
                        suggestedPrompts = (merged.suggestedPrompts + research.result.suggestedPrompts).distinct().take(3),
                    )
                }
                is PhaseResult.Failure -> {
                    // The model-phase draft is saved before the failure is handled, so a failed
                    // research pass does not lose the first phase's work.
                    catalog.persistEnrichment(merged, System.currentTimeMillis())
                    return handleFailure(job.trackId, owner, System.currentTimeMillis(), job.attemptCount, research.failure)
                }
            }
        }

        // Persisting before complete ensures a completed job always has its result stored; fresh
        // timestamps are taken because the LLM calls may have taken a long time since nowMillis.
        catalog.persistEnrichment(merged, System.currentTimeMillis())
        catalog.complete(job.trackId, owner, System.currentTimeMillis())
        return CatalogRunResult.Enriched(
            trackId = job.trackId,
            usedWeb = merged.researchPerformed,
            suggestedPrompts = merged.suggestedPrompts,
        )
    }

    /**
     * Builds the JSON context and instructions for one phase, calls the agent, and turns the reply
     * or any error into a PhaseResult without throwing.
     */
    private suspend fun invokePhase(
        metadata: LocalCatalogMetadata,
        existing: CatalogTrackProfile?,
        requestedFacets: Set<CatalogFacet>,
        selection: LlmSelection,
        apiKey: String,
        phase: String,
        draft: CatalogEnrichmentResult?,
    ): PhaseResult {
        // Only USER-provenance tags from the stored profile are sent, so the model sees the user's
        // corrections but not earlier machine guesses.
        val context = JSONObject()
            .put("phase", phase)
            .put(
                "metadata",
                JSONObject()
                    .put("trackId", metadata.trackId.value)
                    .put("title", metadata.title)
                    .put("artist", metadata.artist)
                    .put("album", metadata.album)
                    .put("albumArtist", metadata.albumArtist)
                    .put("year", metadata.year)
                    .put("durationMs", metadata.durationMs)
                    .put("fileName", metadata.fileName)
                    .put("folderName", metadata.folderName)
                    .put("existingGenre", metadata.existingGenre),
            )
            .put("requestedFacets", JSONArray(requestedFacets.map { it.name }))
            .put(
                "existingUserTags",
                JSONArray(
                    existing?.tags.orEmpty()
                        .filter { it.provenance == TagProvenance.USER }
                        .map { JSONObject().put("facet", it.facet.name).put("value", it.value) },
                ),
            )
        // Only the research phase passes a draft, letting the model confirm or adjust it rather
        // than start over.
        draft?.let { context.put("modelDraft", CatalogEnrichmentJsonCodec.resultContext(it)) }

        // Appended after the shared catalog system prompt; it fixes the JSON shape the codec
        // parses and gives separate rules for the MODEL_KNOWLEDGE and SELECTIVE_WEB_RESEARCH phase
        // names passed in.
        val instructions = """
            Retorne somente JSON válido. Não use markdown.
            Formato:
            {"tags":[{"facet":"GENRE|SUBGENRE|VIBE|INTENSITY|ERA|LANGUAGE|CONTEXT|RECORDING_VERSION|WORK_RELATION","value":"...","confidence":0.0,"evidence":"...","sourceUrl":null}],
             "recording":{"kind":"STUDIO|LIVE|ACOUSTIC|REMIX|REMASTER|COVER|DEMO|INSTRUMENTAL|KARAOKE|RADIO_EDIT|UNKNOWN","relation":"ORIGINAL_RECORDING|COVER_OF|ARRANGEMENT_OF|REMIX_OF|PERFORMANCE_OF|UNKNOWN","performer":"...","releaseYear":null,"confidence":0.0,"evidence":"...","sourceUrl":null},
             "work":{"title":"...","primaryCreator":"...","firstReleaseYear":null,"language":"...","confidence":0.0,"evidence":"...","sourceUrl":null},
             "suggestedPrompts":["frase curta, jovial e elegante para pedir uma playlist inspirada nesta faixa"]}
            Use poucas tags úteis, específicas e pesquisáveis. INTENSITY é semântica (suave/moderada/agitada/intensa/emocional etc.), sem analisar áudio.
            CONTEXT descreve usos plausíveis como carro, festa, caminhada, treino, relaxar, jantar, foco; evite preencher tudo.
            suggestedPrompts é opcional, tem no máximo 2 frases em pt-BR, sem citar tecnologia e sem afirmar clima real ou dados que não recebeu.
            Respeite correções da usuária no contexto. Nunca invente certeza: reduza confidence quando houver ambiguidade.
            Na fase MODEL_KNOWLEDGE, responda apenas pelo conhecimento do modelo e metadados fornecidos; pesquisa está desativada.
            Na fase SELECTIVE_WEB_RESEARCH, pesquise apenas pontos incertos/versão/obra que realmente precisem confirmação e preserve o que já estava sólido.
        """.trimIndent()

        // Each invocation gets a new random request id, so a research call is never tied to the
        // model call's id.
        val call = agent.invoke(
            LlmInvocation(
                requestId = UUID.randomUUID().toString(),
                scenario = LlmScenario.CATALOG_ENRICHMENT,
                selection = selection,
                userText = "Enriqueça esta faixa para o catálogo privado do NinaPlayer.",
                systemText = AgentPromptPolicy.systemFor(LlmScenario.CATALOG_ENRICHMENT) + "\n" + instructions,
                contextText = context.toString(),
            ),
            apiKey = apiKey,
        )
        return when (call) {
            is AgentCallResult.Failure -> PhaseResult.Failure(call.failure)
            is AgentCallResult.Success -> {
                // Parsed tags are marked WEB_RESEARCH only when the provider reports it actually
                // searched; any parse exception becomes a retryable BAD_RESPONSE, so malformed
                // replies go through the normal backoff.
                runCatching {
                    CatalogEnrichmentJsonCodec.parse(
                        raw = call.answer.text,
                        trackId = metadata.trackId,
                        provenance = if (call.answer.searchedWeb) TagProvenance.WEB_RESEARCH else TagProvenance.MODEL_KNOWLEDGE,
                        providerId = call.answer.providerId,
                        model = call.answer.model,
                        researchPerformed = call.answer.searchedWeb,
                    )
                }.fold(
                    onSuccess = { PhaseResult.Success(it) },
                    onFailure = {
                        PhaseResult.Failure(
                            LlmFailure(
                                kind = LlmFailureKind.BAD_RESPONSE,
                                userMessagePtBr = "A catalogação veio num formato inesperado; vou tentar novamente depois.",
                                retryable = true,
                            ),
                        )
                    },
                )
            }
        }
    }

    /**
     * Maps an LLM failure to the repository's waiting or retry state and to the matching run
     * result.
     */
    private fun handleFailure(
        trackId: TrackId,
        owner: String,
        nowMillis: Long,
        attemptCount: Int,
        failure: LlmFailure,
    ): CatalogRunResult {
        // Auth and configuration problems need user action, so the job waits for the provider
        // instead of retrying on a timer.
        return if (failure.kind in setOf(LlmFailureKind.AUTH, LlmFailureKind.CONFIGURATION)) {
            catalog.waitForProvider(trackId, owner, nowMillis, failure.userMessagePtBr)
            CatalogRunResult.WaitingForProvider(trackId)
        } else {
            // Exponential backoff from 15 minutes, capped at six hours.
            val delay = minOf(6 * 60 * 60_000L, 15 * 60_000L * (1L shl minOf(4, attemptCount)))
            // For example, attemptCount 0 gives 15 minutes, 1 gives 30, 2 gives 60, 3 gives 120,
            // and 4 or more gives 15 × 16 = 240 minutes because the shift is capped at 4.
            catalog.retry(trackId, owner, nowMillis, nowMillis + delay, failure.userMessagePtBr)
            CatalogRunResult.RetryScheduled(trackId)
        }
    }

    // Higher-ranked provenance wins; on equal provenance the candidate wins unless less confident.
    private fun chooseRecording(
        existing: RecordingClassification,
        candidate: RecordingClassification,
    ): RecordingClassification {
        // Ranks provenance from model guess up to user input; getValue throws for any provenance
        // missing from this map.
        val priority = mapOf(
            TagProvenance.MODEL_KNOWLEDGE to 1,
            TagProvenance.WEB_RESEARCH to 2,
            TagProvenance.LOCAL_METADATA to 3,
            TagProvenance.USER to 4,
        )
        // For example, an existing WEB_RESEARCH recording at 0.9 beats a MODEL_KNOWLEDGE candidate
        // at 0.95, while two WEB_RESEARCH entries at 0.8 resolve to the candidate.
        return if (priority.getValue(candidate.provenance) > priority.getValue(existing.provenance) ||
            (candidate.provenance == existing.provenance && candidate.confidence >= existing.confidence)
        ) candidate else existing
    }

    /**
     * Same rule as chooseRecording, but a missing side simply yields the other, and two nulls
     * yield null.
     */
    private fun chooseWork(
        existing: MusicalWorkCandidate?,
        candidate: MusicalWorkCandidate?,
    ): MusicalWorkCandidate? {
        if (existing == null) return candidate
        if (candidate == null) return existing
        val priority = mapOf(
            TagProvenance.MODEL_KNOWLEDGE to 1,
            TagProvenance.WEB_RESEARCH to 2,
            TagProvenance.LOCAL_METADATA to 3,
            TagProvenance.USER to 4,
        )
        return if (priority.getValue(candidate.provenance) > priority.getValue(existing.provenance) ||
            (candidate.provenance == existing.provenance && candidate.confidence >= existing.confidence)
        ) candidate else existing
    }

    /**
     * Keeps phase outcomes private so runOne can return early on Failure before any merge.
     */
    private sealed interface PhaseResult {
        data class Success(val result: CatalogEnrichmentResult) : PhaseResult
        data class Failure(val failure: LlmFailure) : PhaseResult
    }
}
