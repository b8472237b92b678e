/*
 * Answers a free-text question about the current track. It sends the question, the player state,
 * recent chat turns and a trimmed slice of the library to the LLM in one invocation, then turns
 * the model's JSON reply into a companion turn. ask is the entry point: it reads the provider
 * selection from settings and that provider's key from the vault. It then builds the context
 * through companionLocalContext, calls the engine client and hands the reply text to
 * CompanionResponseJsonCodec. A blank question, a missing key, an engine failure or an unparsable
 * reply each comes back as a Failure value.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.AgentPromptPolicy
import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.CompanionChatMessage
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LocalMusicContext
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.player.PlayerUiState

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-call state of its own; each ask reads the settings and the key afresh.
 */
class MusicCompanionCoordinator(
    private val client: AgentEngineClient,
    private val settings: LlmSettingsStore,
    private val vault: LlmApiKeyVault
) {
    suspend fun ask(
        question: String,
        nowPlaying: PlayerUiState,
        library: LibrarySnapshot?,
        history: List<CompanionChatMessage> = emptyList()
    ): CompanionCallResult {
        // The text is trimmed before the 4,000-character cap, so leading spaces don't use up the
        // allowance. A question of only whitespace becomes empty and is rejected before settings
        // or the vault are read.
        val safeQuestion = question.trim().take(MAX_COMPANION_QUESTION_CHARS)
        if (safeQuestion.isEmpty()) {
            return CompanionCallResult.Failure(LlmFailure(LlmFailureKind.CONFIGURATION, "Escreva uma pergunta sobre o que está tocando.", false))
        }
        val selection = settings.load()
        // Without a stored key the call stops here. The message names the provider by its built-in
        // display name, or by the raw provider id when byId finds none.
        val apiKey = vault.get(selection.providerId) ?: return CompanionCallResult.Failure(LlmFailure(LlmFailureKind.CONFIGURATION, "Cole a chave de acesso do ${BuiltInLlmProviders.byId(selection.providerId)?.displayName ?: selection.providerId} primeiro.", false))
        // JSONObject.put with a null value removes the key, so player fields that are not set,
        // such as a missing album or playlist, are absent from the context. playlistName is taken
        // from queueName.
        val context = JSONObject().put("nowPlaying", JSONObject().put("trackId", nowPlaying.trackId).put("artist", nowPlaying.artist).put("title", nowPlaying.title).put("album", nowPlaying.album).put("originalSourceUrl", nowPlaying.originalSourceUrl).put("positionMs", nowPlaying.positionMs).put("durationMs", nowPlaying.durationMs).put("playlistId", nowPlaying.playlistId).put("playlistName", nowPlaying.queueName))
        val recentHistory = JSONArray()
        // Only the last 12 turns are sent, each cut to 2,000 characters, so the request stays
        // bounded however long the chat grows. The role goes out as the enum constant's name.
        history.takeLast(12).forEach { message ->
            recentHistory.put(JSONObject().put("role", message.role.name).put("text", message.text.take(2_000)))
        }
        context.put("history", recentHistory)
        // With no library snapshot the model sees only the current track and the history.
        if (library != null) {
            context.put("librarySummary", JSONObject().put("trackCount", library.tracks.size).put("playlistCount", library.playlists.size))
            context.put("library", localContextJson(companionLocalContext(library, nowPlaying)))
        }
        // Appended to the scenario's system prompt. It fixes the reply shape the parser expects
        // and the five action names the model may choose from.
        val contract = "Retorne somente JSON: {\"reply\":\"resposta natural\",\"action\":{\"type\":\"NONE|REMOVE_CURRENT_FROM_PLAYLIST|DELETE_CURRENT_TRACK|FIND_MORE_BY_CURRENT_ARTIST|SAVE_CURRENT_FOR_LATER\",\"reason\":null}}.\nEscolha uma ação apenas quando a usuária pedir explicitamente uma mudança sobre a faixa atual.\n\"não é para esta playlist\" remove a faixa da playlist atual e preserva o motivo como correção.\n\"pode deletar/apagar\" propõe DELETE_CURRENT_TRACK; o app pedirá confirmação antes de apagar o arquivo.\n\"quero mais dessa cantora/artista\" usa FIND_MORE_BY_CURRENT_ARTIST.\n\"guarda para ouvir depois\" usa SAVE_CURRENT_FOR_LATER.\nNunca invente IDs, caminhos, URLs ou alegue que a ação já foi concluída; o app liga a ação ao contexto atual e a executa de forma determinística."
        // A fresh random UUID is the request id, and the same id is passed to the parser so the
        // resulting turn is tied to this call.
        val invocation = LlmInvocation(UUID.randomUUID().toString(), LlmScenario.MUSIC_COMPANION, selection, safeQuestion, "${AgentPromptPolicy.systemFor(LlmScenario.MUSIC_COMPANION)}\n$contract", context.toString())
        // Engine failures pass through unchanged. On success, runCatching catches any exception
        // from parsing the answer and replaces it with a BAD_RESPONSE failure whose message says
        // nothing was changed.
        return when (val result = client.invoke(invocation, apiKey)) {
            is AgentCallResult.Failure -> CompanionCallResult.Failure(result.failure)
            is AgentCallResult.Success -> runCatching { CompanionCallResult.Success(turn = CompanionResponseJsonCodec.parse(result.answer.text, invocation.requestId, nowPlaying), answer = result.answer) }.getOrElse { CompanionCallResult.Failure(LlmFailure(LlmFailureKind.BAD_RESPONSE, "A Nina não conseguiu entender a ação completa. Sua música continua tocando e nada foi alterado.", true)) }
        }
    }

    /**
     * Builds the track list in priority order: the playing track, then up to 40 tracks whose
     * artist matches the current one ignoring case, then the library's first 120 as filler.
     * distinctBy keeps the first copy of each id, so the playing track stays on top, and the
     * result is cut to 120. Example: in a 500-track library where the artist has 60 tracks, the
     * list holds the current track, then 40 of that artist's tracks (the current one counted
     * once), then tracks from the head of the library up to 120.
     */
    internal fun companionLocalContext(library: LibrarySnapshot, nowPlaying: PlayerUiState): LocalMusicContext {
        val currentTrackId = nowPlaying.trackId?.let(::TrackId)
        // A null or blank artist turns off the artist filter, leaving only the current track and
        // the filler.
        val currentArtist = nowPlaying.artist.orEmpty().trim()
        val relevantTracks = (library.tracks.filter { track -> currentTrackId == track.id } + library.tracks.filter { track -> currentArtist.isNotEmpty() && track.artist.equals(currentArtist, ignoreCase = true) }.take(40) + library.tracks.take(MAX_COMPANION_TRACK_CONTEXT)).distinctBy(Track::id).take(MAX_COMPANION_TRACK_CONTEXT)
        val currentPlaylistId = nowPlaying.playlistId
        val currentPlaylist = currentPlaylistId?.let { id -> library.playlists.firstOrNull { it.id.value == id } }
        // Only the playing playlist is sent, with at most 200 entries, and the assets are
        // always emptied. An unknown playlistId yields no playlists.
        return LocalMusicContext.fromSnapshot(LibrarySnapshot(tracks = relevantTracks, assets = emptyList(), playlists = currentPlaylist?.copy(entries = currentPlaylist.entries.take(MAX_COMPANION_PLAYLIST_ENTRIES))?.let(::listOf).orEmpty()), maxTracks = MAX_COMPANION_TRACK_CONTEXT)
    }

    /**
     * Limits on question length, on tracks and on playlist entries sent to the model.
     */
    private companion object {
        const val MAX_COMPANION_QUESTION_CHARS = 4_000
        const val MAX_COMPANION_TRACK_CONTEXT = 120
        const val MAX_COMPANION_PLAYLIST_ENTRIES = 200
    }
}
