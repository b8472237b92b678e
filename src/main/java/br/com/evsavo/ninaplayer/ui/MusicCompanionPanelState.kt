package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState
import br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator
import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.agent.MusicCompanionCoordinator
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import br.com.evsavo.ninaplayer.core.agent.CompanionChatMessage
import br.com.evsavo.ninaplayer.core.agent.CompanionChatRole
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.player.PlayerUiState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat transcript is kept as a JSON array of {role, text, providerId, model}, so it survives
 * in saved state; usage is not kept.
 */
internal fun musicCompanionMessages(transcriptJson: String): List<CompanionChatMessage> {
    val array = runCatching { JSONArray(transcriptJson) }.getOrElse { JSONArray() }
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        CompanionChatMessage(
            role = CompanionChatRole.valueOf(item.getString("role")),
            text = item.getString("text"),
            providerId = item.optString("providerId").takeIf { it.isNotBlank() },
            model = item.optString("model").takeIf { it.isNotBlank() },
        )
    }
}

internal fun MutableState<String>.musicCompanionPanelAppend(message: CompanionChatMessage) {
    val array = runCatching { JSONArray(value) }.getOrElse { JSONArray() }
    array.put(
        JSONObject()
            .put("role", message.role.name)
            .put("text", message.text)
            .put("providerId", message.providerId)
            .put("model", message.model),
    )
    value = array.toString()
}

internal fun MutableState<Boolean>.musicCompanionPanelSetResearching(researching: Boolean) {
    value = researching
}

/**
 * Sends the question held in [pendingQuestion]: it joins the transcript, the field clears, and
 * the companion answers with [messages] as the earlier conversation.
 */
internal fun musicCompanionPanelSend(
    messages: List<CompanionChatMessage>,
    scope: CoroutineScope,
    transcriptJson: MutableState<String>,
    researching: MutableState<Boolean>,
    pendingQuestion: MutableState<CompanionChatMessage?>,
    companion: MusicCompanionCoordinator,
    nowPlaying: PlayerUiState,
    library: LibrarySnapshot,
    handleActionResult: Ref.ObjectRef<(proposal: CompanionActionProposal, result: CompanionActionResult) -> Unit>,
    actions: CompanionActionCoordinator,
) {
    val question = pendingQuestion.value?.takeIf { it.text.isNotBlank() } ?: return
    if (researching.value) return
    transcriptJson.musicCompanionPanelAppend(question)
    pendingQuestion.value = null
    researching.musicCompanionPanelSetResearching(true)
    scope.launch {
        musicCompanionAsk(
            companion, question.text, nowPlaying, library, messages, transcriptJson,
            { proposal, result -> handleActionResult.element(proposal, result) }, actions, researching,
        )
    }
}
