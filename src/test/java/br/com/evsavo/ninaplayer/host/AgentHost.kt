package br.com.evsavo.ninaplayer.host

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import br.com.evsavo.ninaplayer.agent.AgentEngineService
import br.com.evsavo.ninaplayer.agent.LlmApiKeyVault
import br.com.evsavo.ninaplayer.agent.LlmSettingsStore
import br.com.evsavo.ninaplayer.core.agent.LlmSelection
import br.com.evsavo.ninaplayer.stubs.LlmProviderStub
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part of Android for the agent: the bound AgentEngineService handed to the client that
 * binds it, the provider settings pointed at a provider on this machine, and enqueued work run.
 */
object AgentHost {
    fun bindAgentEngine(context: Context) {
        val app = context.applicationContext as Application
        val intent = Intent(app, AgentEngineService::class.java)
        val service = Robolectric.buildService(AgentEngineService::class.java, intent).create().get()
        bindServiceForHost(app, intent, service.onBind(intent))
    }

    /** For the start command: the provider stand-in on loopback, the engine bound and the app set to use it. */
    fun start(context: Context): LlmProviderStub =
        LlmProviderStub(START_KEY).also { bindAgentEngine(context); useProvider(context, it.baseUrl, START_KEY) }

    private const val START_KEY = "local-stand-in-key"

    /** What a user sets in the provider settings: the `custom` provider at [baseUrl], its model and key. */
    fun useProvider(context: Context, baseUrl: String, apiKey: String, model: String = "nina-local") {
        LlmApiKeyVault(context).put("custom", apiKey)
        LlmSettingsStore(context).save(LlmSelection(providerId = "custom", modelOverride = model, baseUrlOverride = baseUrl))
    }

    /** Runs [block] off the main thread while the main looper delivers service connections. */
    fun <T> await(block: suspend () -> T): T {
        val result = CompletableFuture<T>()
        thread { runCatching { runBlocking { block() } }.fold({ result.complete(it) }, { result.completeExceptionally(it) }) }
        return result.also(::idleUntilDone).get()
    }

    /** Runs the work that the app enqueued under [uniqueName], as WorkManager does once its constraints hold. */
    fun runEnqueuedWork(context: Context, uniqueName: String): ListenableWorker.Result {
        val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        val workerClass = info.tags.firstNotNullOf { tag -> runCatching { Class.forName(tag) }.getOrNull() }
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            info.id, Data.EMPTY, info.tags, WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default,
            WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            { _, _, _ -> error("no progress updates here") },
            { _, _, _ -> error("no foreground work here") },
        )
        val worker = workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context.applicationContext, params) as ListenableWorker
        return worker.startWork().also(::idleUntilDone).get()
    }

    private fun idleUntilDone(future: Future<*>) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!future.isDone) {
            ShadowLooper.idleMainLooper()
            check(System.currentTimeMillis() < deadline) { "agent call did not finish" }
            Thread.sleep(5)
        }
    }
}
