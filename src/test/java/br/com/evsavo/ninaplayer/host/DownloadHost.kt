package br.com.evsavo.ninaplayer.host

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import br.com.evsavo.ninaplayer.download.DownloadTransferJobService
import br.com.evsavo.ninaplayer.engine.DownloadEngineService
import br.com.evsavo.ninaplayer.transcode.FfmpegExecutable
import br.com.evsavo.ninaplayer.transcode.TranscodeJobService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The host's part of Android for downloads: the device (unmetered Wi-Fi, battery, free space),
 * the engine service bound to its clients, the app's native library folder holding
 * `libninaplayer_ffmpeg.so` (a link to Debian's ffmpeg), and the JobScheduler jobs and WorkManager
 * work that the schedulers leave pending. Publishing writes to Robolectric's own MediaStore
 * provider; the resolver stand-in reads the catalogue named by `ninaplayer.resolver.catalog`.
 */
object DownloadHost {
    fun install(app: Application) {
        val lib = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        val ffmpeg = File(lib, FfmpegExecutable.BINARY_NAME)
        if (!Files.isSymbolicLink(ffmpeg.toPath())) Files.createSymbolicLink(ffmpeg.toPath(), File("/usr/bin/ffmpeg").toPath())
        app.applicationInfo.nativeLibraryDir = lib.absolutePath

        val intent = Intent(app, DownloadEngineService::class.java)
        val engine = Robolectric.buildService(DownloadEngineService::class.java, intent).create().get()
        bindServiceForHost(app, intent, engine.onBind(intent))

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // 1 GiB free: the shadow multiplies blocks in Int, so no more than 2 GiB can be told.
        val blocks = (1 shl 30) / ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)
    }

    /**
     * Runs the pending jobs of DownloadTransferJobService and TranscodeJobService as JobScheduler
     * would, including those scheduled while they run; a job that asks to be rescheduled is left
     * pending for a later call. [whileRunning] is called on the main thread once each job has
     * started. Returns the services' class names in the order they ran.
     */
    fun runScheduledJobs(app: Application, whileRunning: (JobService) -> Unit = {}): List<String> {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        val ran = mutableListOf<String>()
        val again = mutableListOf<android.app.job.JobInfo>()
        while (true) {
            val info = scheduler.allPendingJobs.firstOrNull {
                it.service.className in setOf(DownloadTransferJobService::class.java.name, TranscodeJobService::class.java.name)
            } ?: break
            scheduler.cancel(info.id)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create().get()
            val params = JobParameters(null, null, info.id, info.extras, Bundle(), null, 0, false, false, info.isUserInitiated, null, null, null)
            if (service.onStartJob(params)) {
                whileRunning(service)
                awaitMain { shadowOf(service).isJobFinished }
            }
            if (shadowOf(service).isRescheduleNeeded) again += info
            service.onDestroy()
            ran += info.service.className
        }
        again.forEach(scheduler::schedule)
        return ran
    }

    /**
     * Runs the enqueued WorkManager work tagged `ninaplayer-download` (DownloadFallbackWorker) as
     * WorkManager would once its constraints hold, and records each as finished unless it asked
     * for a retry.
     */
    fun runDownloadWork(app: Application): List<ListenableWorker.Result> {
        val workManager = WorkManagerImpl.getInstance(app)
        val specs = workManager.workDatabase.workSpecDao()
        // Room refuses the main thread.
        val room = Executors.newSingleThreadExecutor()
        val infos = workManager.getWorkInfosByTag("ninaplayer-download").get().filter { it.state == WorkInfo.State.ENQUEUED }
        return infos.map { info ->
            val spec = room.submit<androidx.work.impl.model.WorkSpec> { specs.getWorkSpec(info.id.toString()) }.get()
            val done = SettableFuture.create<Void>().apply { set(null) }
            val params = WorkerParameters(
                info.id, spec.input, info.tags, WorkerParameters.RuntimeExtras(), info.runAttemptCount, 0,
                room, Dispatchers.Default, workManager.workTaskExecutor,
                workManager.configuration.workerFactory, { _, _, _ -> done }, { _, _, _ -> done },
            )
            val worker = Class.forName(spec.workerClassName)
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(app, params) as ListenableWorker
            val future = worker.startWork()
            awaitMain { future.isDone }
            val result = future.get()
            if (result !is ListenableWorker.Result.Retry) room.submit { specs.setState(WorkInfo.State.SUCCEEDED, info.id.toString()) }.get()
            result
        }
    }

    /** Waits for work on other threads while the main looper delivers bindings and callbacks. */
    fun awaitMain(timeoutMillis: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
