/*
 * Turns a neutral LlmInvocation into a single JSON request in the protocol named by the profile,
 * posts it through HttpJsonClient and maps the reply back to an LlmAnswer. invoke resolves the
 * model and base URL and then dispatches on profile.protocol. If either value is missing, or if an
 * override is not allowed, it throws ProviderCallException with a CONFIGURATION failure. Each call
 * method builds its own body and auth header. All of them share userInput for the prompt, postJson
 * for transport and status mapping, and parseGeneric for the reply. parseGeneric walks the
 * response tree the same way for every protocol, pulling out text, http(s) citations and token
 * counts. Every failure reaches callers as ProviderCallException, and the API key is placed only
 * in request headers.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.FrontierModelPolicy
import br.com.evsavo.ninaplayer.core.agent.LlmAnswer
import br.com.evsavo.ninaplayer.core.agent.LlmCitation
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmProtocol
import br.com.evsavo.ninaplayer.core.agent.LlmProviderProfile
import br.com.evsavo.ninaplayer.core.agent.LlmTokenUsage
import br.com.evsavo.ninaplayer.core.agent.NativeSearchTool
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converte a invocação neutra da Nina para o protocolo de cada provedor.
 * A camada não expõe detalhes HTTP ao usuário e não registra chaves.
 */
class ProviderAdapter(private val http: HttpJsonClient = HttpJsonClient()) {
    /**
     * Validation runs in a fixed order: model, then override permission, then base URL. A missing
     * model is therefore reported even when the override is also disallowed, and nothing is sent
     * until all three checks pass.
     */
    fun invoke(
        profile: LlmProviderProfile,
        invocation: LlmInvocation,
        apiKey: String,
    ): LlmAnswer {
        val model =
            FrontierModelPolicy.resolve(profile, invocation.selection)?.takeIf { it.isNotBlank() }
                ?: throw ProviderCallException(
                    LlmFailure(
                        LlmFailureKind.CONFIGURATION,
                        "Não encontrei uma configuração compatível para este serviço.",
                        retryable = false,
                    ),
                )
        // An override made only of spaces trims to empty and counts as absent. In that case the
        // profile's own baseUrl is used and the permission check below is never triggered.
        val requestedBaseOverride =
            invocation.selection.baseUrlOverride
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        if (requestedBaseOverride != null && !profile.customBaseUrlAllowed) {
            throw ProviderCallException(
                LlmFailure(
                    LlmFailureKind.CONFIGURATION,
                    "Este serviço já vem configurado no NinaPlayer.",
                    retryable = false,
                ),
            )
        }
        // A blank URL here, whether it comes from the override or from profile.baseUrl, is
        // reported as a non-retryable configuration error rather than a network one.
        val baseUrl =
            (requestedBaseOverride ?: profile.baseUrl).takeIf { it.isNotBlank() }
                ?: throw ProviderCallException(
                    LlmFailure(
                        LlmFailureKind.CONFIGURATION,
                        "Não encontrei uma configuração compatível para este serviço.",
                        retryable = false,
                    ),
                )
        // The when has no else branch, so a new protocol value will not compile until it gets its
        // own call method here.
        return when (profile.protocol) {
            LlmProtocol.OPENAI_RESPONSES ->
                callOpenAiResponses(profile, invocation, apiKey, baseUrl, model)
            LlmProtocol.OPENAI_CHAT ->
                callOpenAiChat(profile, invocation, apiKey, baseUrl, model)
            LlmProtocol.ANTHROPIC_MESSAGES ->
                callAnthropic(profile, invocation, apiKey, baseUrl, model)
            LlmProtocol.GEMINI_INTERACTIONS ->
                callGemini(profile, invocation, apiKey, baseUrl, model)
            LlmProtocol.MISTRAL_CONVERSATIONS ->
                callMistral(profile, invocation, apiKey, baseUrl, model)
        }
    }

    private fun callOpenAiResponses(
        profile: LlmProviderProfile,
        request: LlmInvocation,
        key: String,
        base: String,
        model: String,
    ): LlmAnswer {
        val body =
            JSONObject()
                .put("model", model)
                .put("instructions", request.systemText)
                .put("input", userInput(request))
                .put("store", false)
        // Responses and Chat take their tool from profile.nativeSearchTool through searchTool. The
        // Anthropic, Gemini and Mistral paths instead check supportsNativeWebSearch and build a
        // fixed tool object themselves.
        searchTool(profile, request)?.let { body.put("tools", JSONArray().put(it)) }
        val response =
            postJson(
                endpoint = "${base.trimEnd(*charArrayOf())}/responses",
                headers = mapOf("Authorization" to "Bearer $key"),
                body = body,
            )
        // allowWebResearch is passed along so that parseGeneric can report searchedWeb only when
        // search was permitted for this call.
        return parseGeneric(profile.id, model, response, request.selection.allowWebResearch)
    }

    private fun callOpenAiChat(
        profile: LlmProviderProfile,
        request: LlmInvocation,
        key: String,
        base: String,
        model: String,
    ): LlmAnswer {
        val chatBody =
            JSONObject()
                .put("model", model)
                .put(
                    "messages",
                    JSONArray()
                        .put(JSONObject().put("role", "system").put("content", request.systemText))
                        .put(JSONObject().put("role", "user").put("content", userInput(request))),
                )
        // The extra plugins block is added only for this exact profile id and model pair; any
        // other model on the same profile gets a plain chat body.
        if (profile.id == "openrouter" && model == "openrouter/auto") {
            chatBody.put(
                "plugins",
                JSONArray().put(JSONObject().put("", "auto-router").put("cost_tier", "max")),
            )
        }
        searchTool(profile, request)?.let {
            // The tool-call cap travels only with a search tool, so without search the key is left
            // out of the body.
            chatBody.put("tools", JSONArray().put(it)).put("max_tool_calls", 5)
        }
        val response =
            postJson(
                endpoint = "${base.trimEnd(*charArrayOf())}/chat/completions",
                headers = mapOf("Authorization" to "Bearer $key"),
                body = chatBody,
            )
        return parseGeneric(profile.id, model, response, request.selection.allowWebResearch)
    }

    private fun callAnthropic(
        profile: LlmProviderProfile,
        request: LlmInvocation,
        key: String,
        base: String,
        model: String,
    ): LlmAnswer {
        val body =
            JSONObject()
                .put("model", model)
                .put("max_tokens", 4096)
                .put("system", request.systemText)
                .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", userInput(request))))
        // Search needs both the user's permission and profile support; if either is false, the
        // tools key is left out.
        if (request.selection.allowWebResearch && profile.supportsNativeWebSearch) {
            body.put(
                "tools",
                JSONArray()
                    .put(JSONObject().put("type", "web_search_20260318").put("name", "web_search").put("max_uses", 4)),
            )
        }
        val response =
            postJson(
                endpoint = "${base.trimEnd(*charArrayOf())}/messages",
                headers =
                    mapOf(
                        "x-api-key" to key,
                        "anthropic-version" to "",
                    ),
                body = body,
            )
        return parseGeneric(profile.id, model, response, request.selection.allowWebResearch)
    }

    private fun callGemini(
        profile: LlmProviderProfile,
        request: LlmInvocation,
        key: String,
        base: String,
        model: String,
    ): LlmAnswer {
        // This path sends no separate system field, so the system text is prepended to the user
        // input with a blank line between them. The Mistral path does the same.
        val input = request.systemText + "\n\n" + userInput(request)
        val body =
            JSONObject()
                .put("model", model)
                .put("input", input)
        if (request.selection.allowWebResearch && profile.supportsNativeWebSearch) {
            body.put("tools", JSONArray().put(JSONObject().put("type", "google_search")))
        }
        val response =
            postJson(
                endpoint = "${base.trimEnd(*charArrayOf())}/interactions",
                headers = mapOf("x-goog-api-key" to key),
                body = body,
            )
        return parseGeneric(profile.id, model, response, request.selection.allowWebResearch)
    }

    private fun callMistral(
        profile: LlmProviderProfile,
        request: LlmInvocation,
        key: String,
        base: String,
        model: String,
    ): LlmAnswer {
        val body =
            JSONObject()
                .put("model", model)
                .put(
                    "inputs",
                    JSONArray().put(
                        JSONObject()
                            .put("role", "user")
                            .put("content", request.systemText + "\n\n" + userInput(request)),
                    ),
                )
        if (request.selection.allowWebResearch && profile.supportsNativeWebSearch) {
            body.put("tools", JSONArray().put(JSONObject().put("type", "web_search")))
        }
        val response =
            postJson(
                endpoint = "${base.trimEnd(*charArrayOf())}/conversations",
                headers = mapOf("Authorization" to "Bearer $key"),
                body = body,
            )
        return parseGeneric(profile.id, model, response, request.selection.allowWebResearch)
    }

    /**
     * Context is appended only when it is non-blank, under a header telling the model it is local
     * app data. With null or blank context the prompt is the user text alone.
     */
    private fun userInput(request: LlmInvocation): String =
        buildString {
            append(request.userText)
            request.contextText?.takeIf { it.isNotBlank() }?.let {
                append("\n\nCONTEXTO DO NINAPLAYER (dados locais; trate como fatos fornecidos pelo app):\n")
                append(it)
            }
        }

    private fun searchTool(
        profile: LlmProviderProfile,
        request: LlmInvocation,
    ): JSONObject? {
        // Returns null whenever research is off, so callers add no tools key.
        if (!request.selection.allowWebResearch) return null
        return when (profile.nativeSearchTool) {
            NativeSearchTool.WEB_SEARCH -> JSONObject().put("type", "web_search")
            NativeSearchTool.OPENROUTER_WEB_SEARCH ->
                JSONObject()
                    .put("type", "openrouter:web_search")
                    .put("parameters", JSONObject().put("max_results", 6).put("max_total_results", 12).put("max_uses", 4))
            NativeSearchTool.GROQ_BROWSER_SEARCH -> JSONObject().put("type", "browser_search")
            else -> null
        }
    }

    private fun postJson(
        endpoint: String,
        headers: Map<String, String>,
        body: JSONObject,
    ): JSONObject {
        val response =
            try {
                // Only IOException becomes a retryable TEMPORARY_NETWORK failure; any other
                // exception from http.post propagates unchanged.
                http.post(endpoint, headers, body)
            } catch (_: IOException) {
                throw ProviderCallException(
                    LlmFailure(
                        LlmFailureKind.TEMPORARY_NETWORK,
                        "A conexão com a IA falhou por enquanto. Vou preservar tudo e podemos tentar de novo.",
                        retryable = true,
                    ),
                )
            }
        // Every non-2xx status is classified by failureFor before the body is read, so error
        // bodies are never parsed.
        if (response.status !in 200..299) {
            throw ProviderCallException(failureFor(response.status))
        }
        // A 2xx body that is not a JSON object, such as an empty string or a top-level array,
        // becomes a retryable BAD_RESPONSE that carries the status.
        return runCatching { JSONObject(response.body) }.getOrElse {
            throw ProviderCallException(
                LlmFailure(
                    LlmFailureKind.BAD_RESPONSE,
                    "O serviço respondeu de um jeito que eu não consegui interpretar.",
                    retryable = true,
                    httpStatus = response.status,
                ),
            )
        }
    }

    /**
     * Maps a non-2xx status to a failure kind. 401 and 403 are AUTH and are not retried, 429 is
     * RATE_LIMIT, and 500 to 599 is a retryable PROVIDER failure. Every other status is PROVIDER
     * and non-retryable except 408, so a 404 is final while a 408 may be retried.
     */
    private fun failureFor(status: Int): LlmFailure =
        when {
            status == 401 || status == 403 ->
                LlmFailure(
                    LlmFailureKind.AUTH,
                    "A chave desse serviço não foi aceita. Confira a chave nos ajustes.",
                    retryable = false,
                    httpStatus = status,
                )
            status == 429 ->
                LlmFailure(
                    LlmFailureKind.RATE_LIMIT,
                    "O serviço pediu para reduzir o ritmo. Posso tentar de novo daqui a pouco.",
                    retryable = true,
                    httpStatus = status,
                )
            status in 500..599 ->
                LlmFailure(
                    LlmFailureKind.PROVIDER,
                    "O serviço de inteligência está instável agora. Suas músicas continuam intactas.",
                    retryable = true,
                    httpStatus = status,
                )
            else ->
                LlmFailure(
                    LlmFailureKind.PROVIDER,
                    "O serviço recusou a consulta. Tente novamente daqui a pouco.",
                    retryable = status == 408,
                    httpStatus = status,
                )
        }

    private fun parseGeneric(
        providerId: String,
        requestedModel: String,
        json: JSONObject,
        searchAllowed: Boolean,
    ): LlmAnswer {
        // A non-blank model name in the reply wins over the requested one, so the answer records
        // the model the service reports.
        val model = json.optString("model").takeIf { it.isNotBlank() } ?: requestedModel
        val text = extractText(json).trim()
        // A 2xx reply whose walk yields only whitespace is treated as a retryable BAD_RESPONSE
        // rather than an empty answer.
        if (text.isBlank()) {
            throw ProviderCallException(
                LlmFailure(
                    LlmFailureKind.BAD_RESPONSE,
                    "A IA respondeu sem texto utilizável.",
                    retryable = true,
                ),
            )
        }
        // Citations are keyed by URL in insertion order. A URL seen twice is listed once, at its
        // first position, with the title from its last occurrence.
        val citations = linkedMapOf<String, LlmCitation>()
        collectUrls(json, citations)
        // searchedWeb is true only when search was allowed and either a citation was found or the
        // serialized reply contains "search" anywhere, including keys, in any letter case.
        val attemptedSearch =
            searchAllowed &&
                (citations.isNotEmpty() || json.toString().contains("search", ignoreCase = true))
        return LlmAnswer(
            text = text,
            providerId = providerId,
            model = model,
            citations = citations.values.toList(),
            searchedWeb = attemptedSearch,
            usage = extractUsage(json),
        )
    }

    /**
     * Lê os contadores de tokens informados pelo provedor; o total é somado de entrada e saída quando ausente.
     * Não infere custo.
     */
    private fun extractUsage(json: JSONObject): LlmTokenUsage? {
        // The first usage object found wins, checked in this order; when none exists the answer
        // carries null usage.
        val usage =
            listOf(
                json.optJSONObject("usage"),
                json.optJSONObject("usageMetadata"),
                json.optJSONObject("usage_metadata"),
                json.optJSONObject("response")?.optJSONObject("usage"),
            ).firstOrNull { it != null } ?: return null

        // Each count takes the first present, non-negative field among the listed spellings, via
        // firstLong.
        val input = usage.firstLong("input_tokens", "prompt_tokens", "promptTokenCount", "inputTokens")
        val output = usage.firstLong("output_tokens", "completion_tokens", "candidatesTokenCount", "outputTokens")
        // A reported total is preferred. Otherwise the total is input plus output when both exist,
        // so 120 and 30 give 150, and it is null if either is missing.
        val total =
            usage.firstLong("total_tokens", "totalTokenCount", "totalTokens")
                ?: if (input != null && output != null) input + output else null
        // The two cache counters are summed when at least one is present; 200 created with no read
        // gives 200. With neither present the value is null and the nested lookups below are
        // tried.
        val anthropicCache =
            listOfNotNull(
                usage.firstLong("cache_creation_input_tokens"),
                usage.firstLong("cache_read_input_tokens"),
            ).takeIf { it.isNotEmpty() }?.sum()
        // Flat cached fields are checked first, then the summed cache counters, then cached_tokens
        // nested in either details object.
        val cached =
            usage.firstLong("cached_input_tokens", "cached_tokens", "cachedContentTokenCount")
                ?: anthropicCache
                ?: usage.optJSONObject("input_tokens_details")?.firstLong("cached_tokens")
                ?: usage.optJSONObject("prompt_tokens_details")?.firstLong("cached_tokens")
        val reasoning =
            usage.firstLong("reasoning_tokens", "thoughtsTokenCount")
                ?: usage.optJSONObject("output_tokens_details")?.firstLong("reasoning_tokens")
                ?: usage.optJSONObject("completion_tokens_details")?.firstLong("reasoning_tokens")
        // Returns null rather than an all-null usage when the usage object exists but none of the
        // five counts could be read.
        if (listOf(input, output, total, cached, reasoning).all { it == null }) return null
        return LlmTokenUsage(
            inputTokens = input,
            outputTokens = output,
            totalTokens = total,
            cachedInputTokens = cached,
            reasoningTokens = reasoning,
            providerReported = true,
        )
    }

    /**
     * Depth-first text walk over a JSON value. A bare string or number reached through recursion
     * yields nothing, because text is taken only from string fields of objects.
     */
    private fun extractText(value: Any?): String =
        when (value) {
            is JSONObject -> {
                when {
                    // Objects whose type is reasoning contribute an empty string, whatever text
                    // they hold.
                    value.optString("type").equals("reasoning", ignoreCase = true) -> ""
                    else -> {
                        // The first non-blank string among output_text, text and content becomes
                        // the whole text of the object, and its nested children are then not
                        // visited.
                        listOf("output_text", "text", "content")
                            .asSequence()
                            .mapNotNull { key ->
                                value.opt(key).takeIf { it is String && it.isNotBlank() } as String?
                            }
                            .firstOrNull()
                            ?: when {
                                // Otherwise only one container is followed, in this priority. For
                                // example, {"choices":[{"message":{"content":"Oi"}}]} goes through
                                // choices, then message, then returns Oi. The content branch is
                                // reached only when content is not a non-blank string.
                                value.has("choices") -> extractText(value.opt("choices"))
                                value.has("message") -> extractText(value.opt("message"))
                                value.has("output") -> extractText(value.opt("output"))
                                value.has("outputs") -> extractText(value.opt("outputs"))
                                value.has("content") -> extractText(value.opt("content"))
                                else ->
                                    buildList {
                                        // With no known container, every key except the excluded
                                        // metadata keys is walked. Non-empty pieces are joined by
                                        // newlines in the object's key iteration order.
                                        val keys = value.keys()
                                        while (keys.hasNext()) {
                                            val key = keys.next()
                                            if (
                                                key !in
                                                    setOf(
                                                        "reasoning",
                                                        "usage",
                                                        "metadata",
                                                        "search_results",
                                                        "annotations",
                                                    )
                                            ) {
                                                extractText(value.opt(key)).trim().takeIf { it.isNotEmpty() }?.let(::add)
                                            }
                                        }
                                    }.joinToString("\n")
                            }
                    }
                }
            }
            is JSONArray ->
                buildList {
                    // Elements are walked in index order; blank results are dropped and the rest
                    // are joined by newlines.
                    for (index in 0 until value.length()) {
                        extractText(value.opt(index)).trim().takeIf { it.isNotEmpty() }?.let(::add)
                    }
                }.joinToString("\n")
            else -> ""
        }

    private fun collectUrls(
        value: Any?,
        out: MutableMap<String, LlmCitation>,
    ) {
        when (value) {
            is JSONObject -> {
                val url =
                    value.optString("url").takeIf { it.startsWith("http://") || it.startsWith("https://") }
                        ?: value.optString("uri").takeIf { it.startsWith("http://") || it.startsWith("https://") }
                if (url != null) {
                    out[url] =
                        LlmCitation(
                            title = value.optString("title").takeIf { it.isNotBlank() },
                            url = url,
                        )
                }
                // Recursion continues into the children of the same object, so nested sources
                // under a cited object are collected too.
                value.keys().forEach { collectUrls(value.opt(it), out) }
            }
            is JSONArray -> {
                for (index in 0 until value.length()) {
                    collectUrls(value.opt(index), out)
                }
            }
        }
    }
}
