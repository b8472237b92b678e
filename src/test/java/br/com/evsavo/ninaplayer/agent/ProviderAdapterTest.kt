/*
 * Tests ProviderAdapter against a loopback HTTP server built in this class. The server records
 * each request's path, three auth headers and JSON body, and replies with whatever status and body
 * the fields hold at that moment. The call helper points a built-in provider at that server by
 * replacing its base URL, then runs one fixed invocation with key k1. Tests then check the
 * recorded requests, the parsed result or the failure taken from the thrown ProviderCallException.
 * Because status and answer are shared with the server's handler, a test must set them before the
 * call that should see them.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.LlmCitation
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.agent.LlmSelection
import br.com.evsavo.ninaplayer.core.agent.LlmTokenUsage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProviderAdapter's request per protocol, its failure mapping and its generic answer reading. */
@RunWith(RobolectricTestRunner::class)
class ProviderAdapterTest {
    /**
     * HTTP status the handler sends back; tests change it before a call and it stays for later
     * calls in the same test.
     */
    private var status = 200
    /**
     * Default reply in the chat-completions shape, so calls that don't set a body still get the
     * text "ok".
     */
    private var answer = """{"choices":[{"message":{"role":"assistant","content":"ok"}}]}"""
    /**
     * One entry per request, in arrival order: path, the three auth header values (null when a
     * header is absent), and the parsed body.
     */
    private val requests = mutableListOf<Triple<String, Map<String, String?>, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port on the loopback address. The server starts while the
     * test instance is built, so it is already running when any test method begins.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val headers = listOf("Authorization", "x-api-key", "x-goog-api-key").associateWith { exchange.requestHeaders.getFirst(it) }
            // Reading and parsing the body happens before the reply is sent, so the request is
            // recorded even when the adapter later rejects the answer.
            requests += Triple(exchange.requestURI.path, headers, JSONObject(exchange.requestBody.readBytes().decodeToString()))
            val bytes = answer.toByteArray()
            // The declared length matches the bytes written next, so the client can read the whole
            // body.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The /v1 suffix is why every recorded path below starts with /v1.
     */
    private val base = "http://127.0.0.1:${server.address.port}/v1"

    @After
    fun tearDown() = runCatching { server.stop(0) }.let {}

    /**
     * With moved true the provider's baseUrl becomes the local server; with moved false it keeps
     * its own URL, so only a baseUrlOverride in the selection could redirect it. The invocation
     * always carries request id r1, question "Quem canta?", instructions "Seja breve." and a
     * context with no tracks.
     */
    private fun call(providerId: String, selection: LlmSelection = LlmSelection(providerId), moved: Boolean = true) =
        ProviderAdapter().invoke(
            BuiltInLlmProviders.byId(providerId)!!.let { if (moved) it.copy(baseUrl = base) else it },
            LlmInvocation("r1", LlmScenario.MUSIC_COMPANION, selection, "Quem canta?", "Seja breve.", "{\"tracks\":[]}"),
            "k1",
        )

    /**
     * Passes only when the block throws ProviderCallException; a block that returns normally or
     * throws another type fails the cast, and so fails the test.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull().let { (it as ProviderCallException).failure }

    @Test
    fun eachProtocolPostsItsOwnRequest() {
        // Five calls in this order add five entries to requests.
        listOf("openai", "deepseek", "anthropic", "gemini", "mistral").forEach { call(it) }
        // List destructuring uses component1 to component5, so each name binds to the request of
        // the provider called in the same position above.
        val (responses, chat, anthropic, gemini, mistral) = requests
        // The responses protocol sends the key as a Bearer token and keeps the instructions in
        // their own field. It puts the context after the question in input and adds a web_search
        // tool by default.
        assertEquals("/v1/responses" to "Bearer k1", responses.first to responses.second["Authorization"])
        assertEquals("Seja breve.", responses.third.getString("instructions"))
        assertTrue(responses.third.getString("input").startsWith("Quem canta?\n\nCONTEXTO DO NINAPLAYER"))
        assertEquals("web_search", responses.third.getJSONArray("tools").getJSONObject(0).getString("type"))

        // The chat-completions protocol sends a system message then a user message, and no tools
        // even though web research is left on.
        assertEquals("/v1/chat/completions" to "Bearer k1", chat.first to chat.second["Authorization"])
        val messages = chat.third.getJSONArray("messages")
        assertEquals(listOf("system", "user"), (0..1).map { messages.getJSONObject(it).getString("role") })
        assertFalse(chat.third.has("tools"))

        // This protocol sends the bare key in x-api-key, the instructions as system, and a fixed
        // max_tokens of 4096.
        assertEquals("/v1/messages" to "k1", anthropic.first to anthropic.second["x-api-key"])
        assertEquals("Seja breve." to 4096, anthropic.third.getString("system") to anthropic.third.getInt("max_tokens"))
        assertEquals("web_search", anthropic.third.getJSONArray("tools").getJSONObject(0).getString("name"))

        // Here the instructions are prepended to the question inside input instead of having their
        // own field.
        assertEquals("/v1/interactions" to "k1", gemini.first to gemini.second["x-goog-api-key"])
        assertTrue(gemini.third.getString("input").startsWith("Seja breve.\n\nQuem canta?"))

        assertEquals("/v1/conversations" to "Bearer k1", mistral.first to mistral.second["Authorization"])
        assertTrue(mistral.third.getJSONArray("inputs").getJSONObject(0).getString("content").startsWith("Seja breve."))

        // With web research turned off, the responses protocol omits the tools array.
        call("openai", LlmSelection("openai", allowWebResearch = false))
        assertFalse(requests.last().third.has("tools"))
    }

    @Test
    fun settingsThatCannotWorkFailBeforeAnyRequest() {
        // A built-in provider with a baseUrlOverride is refused as a configuration error.
        assertEquals(LlmFailureKind.CONFIGURATION, failure { call("openai", LlmSelection("openai", baseUrlOverride = base), moved = false) }.kind)
        // The custom provider also fails here; the only difference from the passing call below is
        // that no modelOverride is given.
        assertEquals(LlmFailureKind.CONFIGURATION, failure { call("custom", LlmSelection("custom", baseUrlOverride = base), moved = false) }.kind)
        // Neither refused call reached the server.
        assertEquals(emptyList<Any>(), requests)
        // The model override " m1 " is sent trimmed to "m1".
        call("custom", LlmSelection("custom", modelOverride = " m1 ", baseUrlOverride = base), moved = false)
        assertEquals("m1", requests.single().third.getString("model"))
    }

    @Test
    fun httpNetworkAndBodyFailuresMapToTheirKinds() {
        // Sets the reply's status and body, calls the chat-completions provider, and returns kind,
        // retryable flag and HTTP status from the failure.
        fun kindFor(code: Int, body: String = "{}") = failure { status = code; answer = body; call("deepseek") }.let { Triple(it.kind, it.retryable, it.httpStatus) }
        // 401 and 403 map to AUTH and are not retryable.
        assertEquals(Triple(LlmFailureKind.AUTH, false, 401), kindFor(401))
        assertEquals(Triple(LlmFailureKind.AUTH, false, 403), kindFor(403))
        assertEquals(Triple(LlmFailureKind.RATE_LIMIT, true, 429), kindFor(429))
        // 503 and 408 are retryable provider failures, while 404 is not.
        assertEquals(Triple(LlmFailureKind.PROVIDER, true, 503), kindFor(503))
        assertEquals(Triple(LlmFailureKind.PROVIDER, false, 404), kindFor(404))
        assertEquals(Triple(LlmFailureKind.PROVIDER, true, 408), kindFor(408))
        // A 200 reply that is not JSON keeps httpStatus 200. A valid reply whose only content is
        // blank gives BAD_RESPONSE with httpStatus null.
        assertEquals(Triple(LlmFailureKind.BAD_RESPONSE, true, 200), kindFor(200, "<html>"))
        assertEquals(Triple(LlmFailureKind.BAD_RESPONSE, true, null), kindFor(200, """{"choices":[{"message":{"content":" "}}]}"""))
        // With the server stopped the connection fails, and that maps to TEMPORARY_NETWORK.
        server.stop(0)
        assertEquals(LlmFailureKind.TEMPORARY_NETWORK, failure { call("deepseek") }.kind)
    }

    @Test
    fun answersOfEveryShapeAreReadGenerically() {
        // Responses-shaped answer with a reasoning item before the message; the message text
        // carries one URL annotation.
        answer = """{"model":"gpt-x","output":[{"type":"reasoning","summary":[{"text":"pensando"}]},
            {"type":"message","content":[{"type":"output_text","text":"Olá","annotations":[{"url":"https://a.example/x","title":"A"}]}]}],
            "usage":{"input_tokens":10,"output_tokens":5,"input_tokens_details":{"cached_tokens":3},"output_tokens_details":{"reasoning_tokens":2}}}"""
        val responses = call("openai")
        // Text comes from the output_text part, not the reasoning summary, and model comes from
        // the body.
        assertEquals(listOf("Olá", "gpt-x"), listOf(responses.text, responses.model))
        assertEquals(listOf(LlmCitation("A", "https://a.example/x")), responses.citations)
        assertTrue(responses.searchedWeb)
        // Total 15 is derived as input 10 plus output 5; cached 3 and reasoning 2 come from the
        // detail objects.
        assertEquals(LlmTokenUsage(10, 5, 15, 3, 2), responses.usage)
        // The same answer with web research disabled gives searchedWeb false, so that flag does
        // not come from the answer alone.
        assertFalse(call("openai", LlmSelection("openai", allowWebResearch = false)).searchedWeb)

        // This body has no model field, so the expected model is the one the gemini entry in
        // BuiltInLlmProviders supplies.
        answer = """{"outputs":[{"text":"Oi"}],"usageMetadata":{"promptTokenCount":7,"candidatesTokenCount":3,"thoughtsTokenCount":1}}"""
        val gemini = call("gemini")
        assertEquals("Oi" to "gemini-3.1-pro-preview", gemini.text to gemini.model)
        // 7 plus 3 gives total 10; no cached count is present, so that field is null.
        assertEquals(LlmTokenUsage(7, 3, 10, null, 1), gemini.usage)

        // Two text blocks are joined with a newline.
        answer = """{"content":[{"type":"text","text":"Ei"},{"type":"text","text":"você"}],"usage":{"input_tokens":4,"output_tokens":2,"cache_creation_input_tokens":1,"cache_read_input_tokens":2}}"""
        val anthropic = call("anthropic")
        assertEquals("Ei\nvocê", anthropic.text)
        // Cached input is cache creation 1 plus cache read 2, giving 3.
        assertEquals(3L, anthropic.usage?.cachedInputTokens)

        answer = """{"choices":[{"message":{"content":"sem uso"}}]}"""
        // A reply with no usage object gives null usage rather than zeros.
        assertNull(call("deepseek").usage)
    }
}
