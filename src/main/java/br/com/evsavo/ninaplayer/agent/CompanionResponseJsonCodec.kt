/*
 * Turns a model's raw text reply into a companion turn. It strips a Markdown fence, parses the
 * JSON, then bounds and checks the reply text. It builds an action proposal only when an action
 * type is set and a track is playing. Malformed JSON, a missing reply or an unknown action type
 * throws, so callers must catch the exception.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import br.com.evsavo.ninaplayer.core.agent.CompanionActionType
import br.com.evsavo.ninaplayer.core.agent.MusicCompanionTurn
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.player.PlayerUiState
import org.json.JSONObject

object CompanionResponseJsonCodec {
    private const val MAX_REPLY_CHARS = 8000

    fun parse(
        raw: String,
        requestId: String,
        nowPlaying: PlayerUiState,
    ): MusicCompanionTurn {
        // Strip a Markdown code fence wrapped around the JSON, if present.
        val cleaned = raw
            .trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        // Throws JSONException if the cleaned text is not a JSON object.
        val json = JSONObject(cleaned)
        val reply = json.getString("reply").trim().take(MAX_REPLY_CHARS)
        // Checked after trimming and cutting to 8000 characters, so a whitespace-only reply fails
        // with IllegalArgumentException.
        require(reply.isNotBlank()) { "companion reply is blank" }

        val actionJson = json.optJSONObject("action")
        // A missing action, an empty type or "NONE" gives null, while any other unknown name makes
        // valueOf throw and fails the whole parse.
        val actionType = actionJson
            ?.optString("type")
            ?.trim()
            ?.ifEmpty { null }
            ?.takeIf { it != "NONE" }
            ?.let(CompanionActionType::valueOf)
        val trackId = nowPlaying.trackId?.let(::TrackId)

        val action = if (actionType == null || trackId == null) {
            null
        } else {
            val playlistId = nowPlaying.playlistId?.let(::PlaylistId)
            // Removing from a playlist needs a current playlist; without one the action is dropped
            // quietly and the reply is still returned.
            if (actionType == CompanionActionType.REMOVE_CURRENT_FROM_PLAYLIST && playlistId == null) {
                null
            } else {
                CompanionActionProposal(
                    id = "$requestId:${actionType.name}",
                    requestId = requestId,
                    type = actionType,
                    trackId = trackId,
                    playlistId = playlistId,
                    artist = nowPlaying.artist?.trim().orEmpty().ifEmpty { "Artista desconhecido" },
                    title = nowPlaying.title?.trim().orEmpty().ifEmpty { "Faixa atual" },
                    // optString turns a JSON null into the text "null".
                    reason = actionJson
                        ?.optString("reason")
                        ?.trim()
                        .orEmpty()
                        .take(300)
                        .ifEmpty { null }
                        ?.takeIf { it != "null" },
                )
            }
        }

        return MusicCompanionTurn(
            requestId = requestId,
            reply = reply,
            action = action,
        )
    }
}
