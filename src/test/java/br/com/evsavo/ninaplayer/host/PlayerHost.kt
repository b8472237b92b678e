package br.com.evsavo.ninaplayer.host

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import br.com.evsavo.ninaplayer.player.PlayerService
import br.com.evsavo.ninaplayer.playlist.PlaylistDiscoveryWorker
import com.google.common.util.concurrent.Futures
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

// The host's part of Android for the player and playlist discovery: what the system does for the
// app on a device (binding PlayerService's session to a MediaController, running scheduled work),
// done here for Robolectric. The app's code stays as it is.

/** Creates PlayerService and hands its session binder to the bind that MediaController makes. */
fun startPlayerService(app: Application): ServiceController<PlayerService> {
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, PlayerService::class.java.name)
    val service = Robolectric.buildService(PlayerService::class.java, intent).create()
    bindServiceForHost(app, intent, service.get().onBind(intent))
    return service
}

/**
 * Hands [binder] to the app's bindService for [intent]. As on Android, unbinding does not call
 * onServiceDisconnected; Robolectric does unless told.
 */
fun bindServiceForHost(app: Application, intent: Intent, binder: IBinder?) {
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
}

/**
 * Puts a WorkManager in place whose work runs only when the host says so (see runPlaylistDiscovery):
 * enqueueing is synchronous, the database is in memory and no scheduler starts anything by itself.
 */
fun startWorkManagerForHost(context: Context) {
    val app = context.applicationContext
    val direct = Executor { it.run() }
    val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
    val taskExecutor = WorkManagerTaskExecutor(configuration.taskExecutor)
    val database = WorkDatabase.create(app, taskExecutor.serialTaskExecutor, configuration.clock, true)
    WorkManagerImpl.setDelegate(
        WorkManagerImpl(
            app, configuration, taskExecutor, database, emptyList(),
            Processor(app, configuration, taskExecutor, database), Trackers(app, taskExecutor),
        ),
    )
}

/** Runs, once each, the PlaylistDiscoveryWorker requests that PlaylistDiscoveryScheduler enqueued. */
fun runPlaylistDiscovery(context: Context): List<ListenableWorker.Result> {
    val workManager = WorkManagerImpl.getInstance(context)
    val specs = workManager.workDatabase.workSpecDao()
    return specs.getAllUnfinishedWork().mapNotNull(specs::getWorkSpec)
        .filter { it.workerClassName == PlaylistDiscoveryWorker::class.java.name }
        .map { spec ->
            val parameters = WorkerParameters(
                UUID.fromString(spec.id), spec.input, emptyList(), WorkerParameters.RuntimeExtras(),
                spec.runAttemptCount, spec.generation, workManager.configuration.executor, Dispatchers.Default,
                workManager.workTaskExecutor, workManager.configuration.workerFactory,
                ProgressUpdater { _, _, _ -> Futures.immediateFuture(null) },
                ForegroundUpdater { _, _, _ -> Futures.immediateFuture(null) },
            )
            val result = AgentHost.await { PlaylistDiscoveryWorker(context.applicationContext, parameters).doWork() }
            if (result !is ListenableWorker.Result.Retry) specs.setState(WorkInfo.State.SUCCEEDED, spec.id)
            result
        }
}
