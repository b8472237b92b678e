/*
 * Runs one request per call against the download engine service by binding to
 * DownloadEngineService, calling one AIDL method and turning its single callback into a suspend
 * result. resolve sends a JSON-encoded ResolverRequest through submit and decodes a
 * ResolverResponse; execute sends a job id through executeJob and decodes a DownloadRunOutcome.
 * Each call opens its own connection, so calls share no state. Bind refusal, a thrown remote call,
 * undecodable JSON and disconnects all become failed results rather than exceptions.
 */
package br.com.evsavo.ninaplayer.download

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import br.com.evsavo.ninaplayer.core.download.ResolverRequest
import br.com.evsavo.ninaplayer.core.download.ResolverResponse
import br.com.evsavo.ninaplayer.engine.DownloadEngineService
import br.com.evsavo.ninaplayer.engine.IDownloadEngine
import br.com.evsavo.ninaplayer.engine.IDownloadEngineCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class DownloadEngineClient(private val context: Context) {

    /**
     * Suspends until the engine answers one resolver request, and copies the request's requestId
     * into every failure response it builds itself.
     */
    suspend fun resolve(request: ResolverRequest): ResolverResponse =
        suspendCancellableCoroutine { cont ->
            var connection: ServiceConnection? = null
            // Nulling the reference makes a second call a no-op, since finish, cancellation and
            // the failure paths can each reach here; runCatching absorbs any exception
            // unbindService throws, such as when the bind never succeeded.
            fun unbind() {
                connection?.let { runCatching { context.unbindService(it) } }
                connection = null
            }
            fun finish(response: ResolverResponse) {
                // The isActive check stops a late second signal, such as a disconnect after a
                // result or after cancellation, from resuming the continuation twice, which would
                // throw.
                unbind(); if (cont.isActive) cont.resume(response)
            }
            val svc = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val engine = IDownloadEngine.Stub.asInterface(service)
                    try {
                        engine.submit(ResolverJsonCodec.encode(request), object : IDownloadEngineCallback.Stub() {
                            override fun onResult(responseJson: String?) {
                                // A null or malformed reply becomes a failed response carrying the
                                // decoder's message, giving a diagnosticText of
                                // "invalid-resolver-response: " followed by that message.
                                val decoded = runCatching {
                                    ResolverJsonCodec.decode(responseJson.orEmpty())
                                }.getOrElse {
                                    ResolverResponse(
                                        requestId = request.requestId,
                                        ok = false,
                                        diagnosticText = "invalid-resolver-response: ${it.message}"
                                    )
                                }
                                finish(decoded)
                            }
                        })
                    } catch (t: Throwable) {
                        // Catches a failing remote call and also encoding errors, since encode
                        // runs inside the try.
                        finish(ResolverResponse(request.requestId, false,
                            diagnosticText = "resolver-call-failed: ${t.message}"))
                    }
                }
                // Fires if the engine's process goes away while bound, so the caller gets a
                // failure instead of waiting forever.
                override fun onServiceDisconnected(name: ComponentName?) {
                    finish(ResolverResponse(request.requestId, false, diagnosticText = "resolver-disconnected"))
                }
            }
            connection = svc
            // Registered before binding, so a cancellation at any later point releases the
            // connection; any result that arrives afterwards is dropped by the isActive check.
            cont.invokeOnCancellation { unbind() }
            val bound = context.bindService(
                Intent(context, DownloadEngineService::class.java),
                svc,
                Context.BIND_AUTO_CREATE
            )
            // When bindService returns false no callback will come, so the call resumes at once
            // with a failure.
            if (!bound) finish(ResolverResponse(request.requestId, false, diagnosticText = "resolver-bind-failed"))
        }

    /**
     * Binds, calls executeJob ONCE, resumes with the outcome, and ALWAYS
     * unbinds (success, failure, disconnect or cancellation).
     */
    suspend fun execute(id: String): DownloadRunOutcome =
        suspendCancellableCoroutine { cont ->
            var connection: ServiceConnection? = null

            fun unbind() {
                connection?.let { runCatching { context.unbindService(it) } }
                connection = null
            }
            fun finish(outcome: DownloadRunOutcome) {
                unbind()
                if (cont.isActive) cont.resume(outcome)
            }

            val svc = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val engine = IDownloadEngine.Stub.asInterface(service)
                    try {
                        // Unlike resolve, only the job id string crosses the binder here.
                        engine.executeJob(id, object : IDownloadEngineCallback.Stub() {
                            override fun onResult(responseJson: String?) {
                                val outcome = runCatching {
                                    DownloadRunOutcome.fromJson(responseJson.orEmpty())
                                }.getOrElse {
                                    // Failures built in this method pass false and true as the
                                    // first two arguments, then a fixed diagnostic code and the
                                    // exception message.
                                    DownloadRunOutcome(
                                        false,
                                        true,
                                        "invalid-engine-response",
                                        it.message
                                    )
                                }
                                finish(outcome)
                            }
                        })
                    } catch (t: Throwable) {
                        finish(DownloadRunOutcome(false, true, "engine-call-failed", t.message))
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    // Leaves out the fourth argument, so the constructor's default fills it.
                    finish(DownloadRunOutcome(false, true, "engine-disconnected"))
                }
            }

            connection = svc
            cont.invokeOnCancellation { unbind() }

            val bound = context.bindService(
                Intent(context, DownloadEngineService::class.java),
                svc,
                Context.BIND_AUTO_CREATE
            )
            // Same immediate failure path as resolve when binding is refused.
            if (!bound) finish(DownloadRunOutcome(false, true, "engine-bind-failed"))
        }
}
