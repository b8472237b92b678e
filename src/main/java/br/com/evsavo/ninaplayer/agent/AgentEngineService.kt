/*
 * A bound Android service that serves IAgentEngine calls from other processes, with each call
 * queued onto one background thread. The worker decodes the request JSON, looks up a built-in
 * provider, checks the key and runs ProviderAdapter. It then reports the answer or an LlmFailure
 * as JSON through the caller's callback. Because there is only one worker thread, requests run one
 * at a time in the order they arrive, and destroying the service stops that thread.
 */
package br.com.evsavo.ninaplayer.agent

import android.app.Service
import android.content.Intent
import android.os.IBinder
import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class AgentEngineService : Service() {
    /**
     * With a single thread, a slow provider call delays every later request; the name makes the
     * worker easy to spot in thread dumps.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ninaplayer-agent")
    }

    /**
     * Built on the first request, on the worker thread, rather than when the service is created.
     */
    private val adapter by lazy { ProviderAdapter() }

    private val binder = object : IAgentEngine.Stub() {
        override fun invoke(
            requestJson: String,
            apiKey: String,
            callback: IAgentEngineCallback
        ) {
            // invoke returns as soon as the task is queued, so the binder thread is not held while
            // the provider is called; the result reaches the client only through the callback.
            executor.execute {
                // Read the id leniently so failures can still be correlated when decoding fails.
                val requestId = runCatching { JSONObject(requestJson).optString("requestId") }.getOrDefault("")
                try {
                    val invocation = AgentJsonCodec.decode(requestJson)
                    // An unknown provider id becomes a non-retryable CONFIGURATION failure, and
                    // this check runs before the key check, so its message wins when both are
                    // wrong.
                    val provider = BuiltInLlmProviders.byId(invocation.selection.providerId)
                        ?: throw ProviderCallException(
                            LlmFailure(
                                kind = LlmFailureKind.CONFIGURATION,
                                userMessagePtBr = "O serviço escolhido não está disponível no NinaPlayer.",
                                retryable = false
                            )
                        )
                    if (apiKey.isBlank()) {
                        throw ProviderCallException(
                            LlmFailure(
                                kind = LlmFailureKind.CONFIGURATION,
                                userMessagePtBr = "Cole a chave de acesso desse serviço primeiro.",
                                retryable = false
                            )
                        )
                    }
                    // Blocks the worker thread until the provider answers or the adapter throws.
                    val answer = adapter.invoke(provider, invocation, apiKey)
                    // Uses the decoded requestId, not the leniently read one; if onSuccess itself
                    // throws, the Throwable branch below still tries onFailure with the same id.
                    callback.onSuccess(invocation.requestId, AgentJsonCodec.encodeAnswer(answer))
                } catch (exception: ProviderCallException) {
                    // Any other throwable, including JSON decode errors and an unknown scenario,
                    // becomes a retryable BAD_RESPONSE. The id is "" when the request JSON could
                    // not be parsed at all. A client that died takes its callback with it, so a
                    // failure that cannot be delivered is dropped.
                    runCatching { callback.onFailure(requestId, AgentJsonCodec.encodeFailure(exception.failure)) }
                } catch (exception: Throwable) {
                    // Wrapping the delivery keeps a dead or failing callback from throwing out of
                    // the executor task.
                    runCatching {
                        callback.onFailure(
                            requestId,
                            AgentJsonCodec.encodeFailure(
                                LlmFailure(
                                    kind = LlmFailureKind.BAD_RESPONSE,
                                    userMessagePtBr = "A Nina encontrou uma resposta inesperada. Seus dados locais continuam seguros.",
                                    retryable = true
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Every binding gets the same binder, so all clients share the one worker queue.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // shutdownNow interrupts the running task and discards queued ones, so their callbacks are
        // never called.
        executor.shutdownNow()
        super.onDestroy()
    }
}
