/*
 * Converts agent requests, answers and failures to and from the JSON strings passed over the
 * IAgentEngine binder. encode and decode are the pair for a request. encodeAnswer and
 * encodeFailure build the callback payloads that AgentEngineService sends back. Optional request
 * fields that are absent, blank or JSON null come back as null, and missing policy flags fall back
 * to defaults.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.LlmAnswer
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LlmSelection
import org.json.JSONArray
import org.json.JSONObject

object AgentJsonCodec {
    /**
     * org.json's put drops a key whose value is null, so unset overrides and contextText do not
     * appear in the output; decode reads that absence back as null.
     */
    fun encode(invocation: LlmInvocation): String = JSONObject()
        .put("requestId", invocation.requestId)
        .put("scenario", invocation.scenario.name)
        .put("providerId", invocation.selection.providerId)
        .put("modelPolicy", invocation.selection.modelPolicy)
        .put("modelOverride", invocation.selection.modelOverride)
        .put("baseUrlOverride", invocation.selection.baseUrlOverride)
        .put("allowWebResearch", invocation.selection.allowWebResearch)
        .put("userText", invocation.userText)
        .put("systemText", invocation.systemText)
        .put("contextText", invocation.contextText)
        .toString()

    /**
     * Throws JSONException when providerId, requestId, scenario, userText or systemText is
     * missing, and IllegalArgumentException for a scenario name that is not an LlmScenario
     * constant.
     */
    fun decode(raw: String): LlmInvocation {
        val root = JSONObject(raw)
        val selection = LlmSelection(
            providerId = root.getString("providerId"),
            modelPolicy = root.optString("modelPolicy", "frontier"),
            modelOverride = root.optString("modelOverride").takeIf { it.isNotBlank() && it != "null" },
            baseUrlOverride = root.optString("baseUrlOverride").takeIf { it.isNotBlank() && it != "null" },
            allowWebResearch = root.optBoolean("allowWebResearch", true)
        )
        return LlmInvocation(
            requestId = root.getString("requestId"),
            scenario = LlmScenario.valueOf(root.getString("scenario")),
            selection = selection,
            userText = root.getString("userText"),
            systemText = root.getString("systemText"),
            contextText = root.optString("contextText").takeIf { it.isNotBlank() && it != "null" }
        )
    }

    /**
     * A null usage leaves the "usage" key out entirely, and totalTokens is written from
     * resolvedTotalTokens; "citations" is always present, as an empty array when there are none.
     */
    fun encodeAnswer(answer: LlmAnswer): String = JSONObject()
        .put("text", answer.text)
        .put("providerId", answer.providerId)
        .put("model", answer.model)
        .put("searchedWeb", answer.searchedWeb)
        .put(
            "usage",
            answer.usage?.let { usage ->
                JSONObject()
                    .put("inputTokens", usage.inputTokens)
                    .put("outputTokens", usage.outputTokens)
                    .put("totalTokens", usage.resolvedTotalTokens)
                    .put("cachedInputTokens", usage.cachedInputTokens)
                    .put("reasoningTokens", usage.reasoningTokens)
                    .put("providerReported", usage.providerReported)
            }
        )
        .put(
            "citations",
            JSONArray().apply {
                answer.citations.forEach { citation ->
                    put(JSONObject().put("title", citation.title).put("url", citation.url))
                }
            }
        )
        .toString()

    /**
     * The user-facing message goes out under "message", and kind is written as the enum constant
     * name.
     */
    fun encodeFailure(failure: LlmFailure): String = JSONObject()
        .put("kind", failure.kind.name)
        .put("message", failure.userMessagePtBr)
        .put("retryable", failure.retryable)
        .put("httpStatus", failure.httpStatus)
        .toString()
}
