/*
 * Runs one model invocation per call inside AgentEngineService over a bound AIDL connection and
 * returns the outcome as an AgentCallResult. invoke suspends, binds the service, sends the
 * JSON-encoded invocation and API key through IAgentEngine, and resumes on whichever event comes
 * first: onSuccess, onFailure, a throwing remote call, a disconnect, a refused bind or
 * cancellation. Each resume is guarded by isActive, so later events cannot resume twice. Parsed
 * answers are written to the SQLite usage repository with their token counts; service failures,
 * bad responses and disconnects are logged without metrics.
 */
package br.com.evsavo.ninaplayer.agent

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.FrontierModelPolicy
import br.com.evsavo.ninaplayer.core.agent.LlmAnswer
import br.com.evsavo.ninaplayer.core.agent.LlmCitation
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmTokenUsage
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/** Binds to [AgentEngineService] to run model invocations and records their usage. */
class AgentEngineClient(context: Context) {
    /**
     * The application context keeps the binding and the repository from holding on to the caller's
     * Activity, and unbindService has to run on the same context that bound.
     */
    private val app = context.applicationContext
    private val usageRepository = SqliteLlmUsageRepository(app)

    /**
     * Failures come back as Failure values rather than exceptions; only the onFailure path reads
     * retryable from the service, and every other failure is marked retryable.
     */
    suspend fun invoke(
        invocation: LlmInvocation,
        apiKey: String,
    ): AgentCallResult = suspendCancellableCoroutine { continuation ->
        lateinit var connection: ServiceConnection
        // True only while a binding is held: it is set from bindService's return value and cleared
        // by release, so unbindService runs at most once per binding.
        var bound = false

        // Every exit path calls this. A repeat call finds bound false and does nothing, and
        // runCatching absorbs the exception unbindService throws for an unregistered connection.
        fun release() {
            if (bound) runCatching { app.unbindService(connection) }
            bound = false
        }

        // Logs an attempt whose token counts are unknown. The model name is the policy's
        // resolution for a built-in provider, then the selection's override, then "unknown". For
        // example, an unrecognised providerId with no override is stored as "unknown". Errors from
        // recording are swallowed so they cannot change the result.
        fun recordUnknownAttempt() {
            val selection = invocation.selection
            val profile = BuiltInLlmProviders.byId(selection.providerId)
            val model = profile?.let { FrontierModelPolicy.resolve(it, selection) }
                ?: selection.modelOverride
                ?: "unknown"
            runCatching {
                usageRepository.recordAttemptWithoutMetrics(
                    invocation,
                    selection.providerId,
                    model,
                )
            }
        }

        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val remote = IAgentEngine.Stub.asInterface(service)
                val callback = object : IAgentEngineCallback.Stub() {
                    override fun onSuccess(requestId: String, responseJson: String) {
                        // Any JSON error becomes a BAD_RESPONSE failure for the whole answer,
                        // including a missing text, providerId, model or citation url. Optional
                        // fields fall back to defaults instead.
                        val result = runCatching {
                            val response = JSONObject(responseJson)
                            // Token counts go through optionalLong, so "inputTokens": -1 or null
                            // yields null rather than a number. An absent usage object leaves
                            // usage null, and providerReported defaults to true.
                            val answer = LlmAnswer(
                                text = response.getString("text"),
                                providerId = response.getString("providerId"),
                                model = response.getString("model"),
                                citations = buildList {
                                    val values = response.optJSONArray("citations")
                                    if (values != null) {
                                        for (i in 0 until values.length()) {
                                            // A blank or absent title becomes null, while a
                                            // missing url throws and fails the parse.
                                            val value = values.getJSONObject(i)
                                            add(
                                                LlmCitation(
                                                    title = value.optString("title").ifBlank { null },
                                                    url = value.getString("url"),
                                                ),
                                            )
                                        }
                                    }
                                },
                                searchedWeb = response.optBoolean("searchedWeb"),
                                usage = response.optJSONObject("usage")?.let { usage ->
                                    LlmTokenUsage(
                                        inputTokens = usage.optionalLong("inputTokens"),
                                        outputTokens = usage.optionalLong("outputTokens"),
                                        totalTokens = usage.optionalLong("totalTokens"),
                                        cachedInputTokens = usage.optionalLong("cachedInputTokens"),
                                        reasoningTokens = usage.optionalLong("reasoningTokens"),
                                        providerReported = usage.optBoolean("providerReported", true),
                                    )
                                },
                            )
                            // A failed usage write does not fail the answer; it only sets
                            // usageRecorded to false.
                            AgentCallResult.Success(
                                answer = answer,
                                usageRecorded = runCatching {
                                    usageRepository.record(invocation, answer)
                                }.isSuccess,
                            )
                        }.getOrElse {
                            // Reached only when parsing fails, because errors from record are
                            // caught by the inner runCatching.
                            recordUnknownAttempt()
                            AgentCallResult.Failure(
                                LlmFailure(
                                    LlmFailureKind.BAD_RESPONSE,
                                    "A Nina respondeu de um jeito incompleto. Nada foi alterado; pode tentar novamente.",
                                    true,
                                ),
                            )
                        }
                        // Unbinding happens before resuming. If the call was already cancelled,
                        // release finds bound false, isActive is false and the result is dropped.
                        release()
                        if (continuation.isActive) continuation.resume(result)
                    }

                    override fun onFailure(requestId: String, failureJson: String) {
                        // An unknown kind falls back to PROVIDER and a missing retryable to true.
                        // httpStatus 0, which optInt returns when the field is absent, becomes
                        // null.
                        val failure = runCatching {
                            JSONObject(failureJson).let { value ->
                                AgentCallResult.Failure(
                                    LlmFailure(
                                        runCatching { LlmFailureKind.valueOf(value.getString("kind")) }
                                            .getOrDefault(LlmFailureKind.PROVIDER),
                                        value.optString(
                                            "message",
                                            "A Nina encontrou um problema ao acessar o serviço.",
                                        ),
                                        value.optBoolean("retryable", true),
                                        value.optInt("httpStatus").takeIf { it > 0 },
                                    ),
                                )
                            }
                        }.getOrElse {
                            AgentCallResult.Failure(
                                LlmFailure(
                                    LlmFailureKind.BAD_RESPONSE,
                                    "O serviço devolveu uma resposta incompleta. Sua biblioteca continua intacta.",
                                    true,
                                ),
                            )
                        }
                        // Each service-reported failure is logged as a metrics-less attempt,
                        // whether or not its JSON parsed.
                        recordUnknownAttempt()
                        release()
                        if (continuation.isActive) continuation.resume(failure)
                    }
                }
                // If the remote call throws, no callback will arrive, so the call resumes here;
                // this path records no usage attempt.
                runCatching {
                    remote.invoke(AgentJsonCodec.encode(invocation), apiKey, callback)
                }.onFailure {
                    release()
                    if (continuation.isActive) {
                        continuation.resume(
                            AgentCallResult.Failure(
                                LlmFailure(
                                    LlmFailureKind.PROVIDER,
                                    "Não consegui iniciar a Nina agora.",
                                    true,
                                ),
                            ),
                        )
                    }
                }
            }

            // Resume only if the call is still waiting. A disconnect after a callback has resumed
            // records nothing. The binding is released, so the system does not restart the
            // service for it.
            override fun onServiceDisconnected(name: ComponentName?) {
                if (continuation.isActive) {
                    recordUnknownAttempt()
                    continuation.resume(
                        AgentCallResult.Failure(
                            LlmFailure(
                                LlmFailureKind.PROVIDER,
                                "A Nina foi interrompida antes de terminar. Pode tentar novamente.",
                                true,
                            ),
                        ),
                    )
                }
                release()
            }
        }
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected is delivered later,
        // after bound has been assigned here.
        bound = app.bindService(
            Intent(app, AgentEngineService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
        // A refused bind never reaches the connection callbacks, so the call has to resume here,
        // and no attempt is recorded.
        if (!bound && continuation.isActive) {
            continuation.resume(
                AgentCallResult.Failure(
                    LlmFailure(LlmFailureKind.PROVIDER, "Não consegui iniciar a Nina.", true),
                ),
            )
        }
        // Cancellation unbinds, so a callback that arrives later finds the continuation inactive
        // and bound already false.
        continuation.invokeOnCancellation { release() }
    }

}

/** Returns the value as a non-negative Long, or null when absent, null or negative. */
private fun JSONObject.optionalLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name).takeIf { it >= 0 } else null
