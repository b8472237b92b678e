/*
 * Asks a language-model engine to plan or change a playlist from a user request and the local
 * music library. Both public entry points build a LocalMusicContext from the library snapshot and
 * hand off to invokePlanner with their own operation instruction: one lets the model infer the
 * operation from free text, the other fixes it from a PlaylistIntent. invokePlanner loads the
 * provider selection, looks up that provider's key, adds the JSON reply format to the scenario's
 * system prompt, serializes the local context and linked media as JSON, and sends one invocation
 * through the client. The class keeps no state between calls beyond its three injected
 * collaborators.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.AgentPromptPolicy
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LocalMusicContext
import br.com.evsavo.ninaplayer.core.agent.PlaylistIntent
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaCandidate
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.TrackId

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each call reads the current provider selection and key afresh, so a provider or key change
 * applies to the next request without rebuilding this object.
 */
class PlaylistPlanningCoordinator(
    private val client: AgentEngineClient,
    private val settings: LlmSettingsStore,
    private val vault: LlmApiKeyVault,
) {
    /**
     * Free-text path: the model chooses the operation itself, guided by the instruction that
     * mutations must reuse an existing playlist's exact id. Catalog profiles enrich the local
     * context, and linked media is forwarded unchanged.
     */
    suspend fun researchAndPlan(
        userText: String,
        library: LibrarySnapshot,
        catalogProfiles: Map<TrackId, CatalogTrackProfile> = emptyMap(),
        linkedMedia: List<ResolvedMediaCandidate> = emptyList(),
    ): AgentCallResult =
        invokePlanner(
            userText = userText,
            local = LocalMusicContext.fromSnapshot(library, catalogProfiles = catalogProfiles),
            operationInstruction =
                """
                Infer operation from the request. Use CREATE only for a genuinely new playlist.
                If the user asks to ampliar/continuar/refinar/reordenar/remover/trocar content in an existing playlist,
                choose the matching mutation operation and copy that playlist's exact id into targetPlaylistId.
                Never invent a targetPlaylistId and never replace an existing playlist with a new one.
                """.trimIndent(),
            linkedMedia = linkedMedia,
        )

    /**
     * Intent path: the operation is fixed by the caller. For an intent whose operation is EXTEND,
     * the instruction reads "operation must be EXTEND; targetPlaylistId must match ...". The
     * target id goes into the local context. Catalog profiles and linked media are not passed.
     */
    suspend fun researchAndPlan(
        intent: PlaylistIntent,
        library: LibrarySnapshot,
    ): AgentCallResult =
        invokePlanner(
            userText = intent.userText,
            local =
                LocalMusicContext.fromSnapshot(
                    snapshot = library,
                    targetPlaylistId = intent.targetPlaylistId,
                ),
            operationInstruction =
                "operation must be ${intent.operation.name}; targetPlaylistId must match the " +
                    "supplied target when this is a mutation.",
            linkedMedia = emptyList(),
        )

    /**
     * Returns either the client's result or, when no key is stored for the selected provider, a
     * Failure produced without contacting the engine.
     */
    private suspend fun invokePlanner(
        userText: String,
        local: LocalMusicContext,
        operationInstruction: String,
        linkedMedia: List<ResolvedMediaCandidate>,
    ): AgentCallResult {
        // The key lookup below uses this selection's providerId, so the key always matches the
        // provider the invocation is sent with.
        val selection = settings.load()
        // A missing key becomes a CONFIGURATION failure marked non-retryable. Its message asks the
        // user to paste the access key for the chosen service first, since retrying without that
        // step cannot succeed.
        val key =
            vault.get(selection.providerId)
                ?: return AgentCallResult.Failure(
                    LlmFailure(
                        LlmFailureKind.CONFIGURATION,
                        "Cole a chave de acesso do serviço escolhido primeiro.",
                        retryable = false,
                    ),
                )
        // Puts the operation instruction first, then the only accepted reply shape: six operation
        // values, three playlist modes, and per-track localTrackId or sourceUrl. Worked numbers in
        // the dynamicRule example, such as minOverallScore 0.30, maxTracksPerArtist 2 and
        // minConfidence 0.65, show the model the expected value ranges.
        val schemaInstruction =
        """
            $operationInstruction
            Retorne somente JSON com este formato:
            {"operation":"CREATE|EXTEND|REMOVE_TRACKS|REORDER|REFINE|REPLACE_TRACKS","targetPlaylistId":null,"displayName":"...","playlistMode":"STATIC|DYNAMIC|HYBRID|null","dynamicRule":null,"tracks":[{"artist":"...","title":"...","reason":"...","localTrackId":null,"sourceUrl":null,"referenceMode":null}]}
            sourceUrl/referenceMode may be used only for a URL present in linkedMedia. ADD_EXACT means include that exact inspected recording. USE_AS_REFERENCE means use the inspected item as musical context; normally do not copy its URL onto unrelated recommendations.
            Never invent or rewrite a YouTube URL.
            Para CREATE, escolha playlistMode. STATIC = lista fixa/exata; DYNAMIC = regra contínua; HYBRID = faixas escolhidas + preenchimento dinâmico.
            Para mutações, displayName deve continuar sendo o nome da playlist existente e playlistMode deve ser null, salvo se a usuária pedir mudança de comportamento.
            Se a usuária pedir uma quantidade exata, tracks deve conter exatamente essa quantidade. Se pedir para renomear, displayName deve ser o novo nome.
            Quando a usuária limitar o pedido ao aparelho/à biblioteca local, use somente localTrackId fornecido no contexto e não proponha faixa externa.
            Quando playlistMode for DYNAMIC ou HYBRID, dynamicRule deve ser {"targetTrackCount":N,"allowWebFill":true,"minOverallScore":0.30,"maxTracksPerArtist":2,"include":[{"facet":"VIBE","value":"alegre","minConfidence":0.65,"weight":1.0,"required":false}],"exclude":[]}.
            Use somente facets do catálogo do NinaPlayer. localTrackId deve ser usado quando a faixa já existir no contexto local.
            Para pedidos contextuais, priorize músicas locais compatíveis e só proponha faixas externas para completar o que faltar. Pesquise somente o necessário.
        """.trimIndent()
        // Each call gets a fresh random requestId. The system text is the scenario's policy, a
        // newline, and then the schema instruction. The key travels beside the invocation rather
        // than inside it.
        return client.invoke(
            LlmInvocation(
                requestId = UUID.randomUUID().toString(),
                scenario = LlmScenario.PLAYLIST_PLANNER,
                selection = selection,
                userText = userText,
                systemText = AgentPromptPolicy.systemFor(LlmScenario.PLAYLIST_PLANNER) + "\n" + schemaInstruction,
                // Linked media goes into the local context, each item with at most 30 of its entries.
                contextText =
                    localContextJson(local)
                        .put("linkedMedia", JSONArray().apply {
                            // Each linked candidate is sent with its identifying fields. Chapters
                            // are sent only as a count, and kind is sent as its enum name.
                            linkedMedia.forEach { candidate ->
                                put(
                                    JSONObject()
                                        .put("url", candidate.webpageUrl)
                                        .put("title", candidate.title)
                                        .put("artist", candidate.artist)
                                        .put("uploader", candidate.uploader)
                                        .put("durationSeconds", candidate.durationSeconds)
                                        .put("kind", candidate.kind.name)
                                        .put("isLive", candidate.isLive)
                                        .put("chapterCount", candidate.chapters.size)
                                        .put("entries", JSONArray().apply {
                                            // A candidate with 120 entries sends only its first 30
                                            // here, while an empty entry list yields an empty
                                            // array. Entries carry no chapters or isLive flag.
                                            candidate.entries.take(30).forEach { entry ->
                                                put(
                                                    JSONObject()
                                                        .put("url", entry.webpageUrl)
                                                        .put("title", entry.title)
                                                        .put("artist", entry.artist)
                                                        .put("uploader", entry.uploader)
                                                        .put("durationSeconds", entry.durationSeconds)
                                                        .put("kind", entry.kind.name),
                                                )
                                            }
                                        }),
                                )
                            }
                        })
                        .toString(),
            ),
            key,
        )
    }
}
