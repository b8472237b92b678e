/*
 * Client calls arrive on the binder. Session work is queued on a single executor, so starting,
 * using and ending sessions happen in call order. Results go back as JSON strings through dispatch
 * to the registered callback. A failure in a queued action becomes an ERROR event tagged with a
 * stage name, rather than an exception on the binder call. A CLOSED state event queues the
 * teardown of the coordinator that sent it.
 */
package br.com.evsavo.ninaplayer.share

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import br.com.evsavo.ninaplayer.R
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service behind ShareEngineClient. Binder calls return at once; each runs on the one
 * engine thread, which owns the session's ShareSessionCoordinator (one per session).
 */
class ShareEngineService : Service() {
    /**
     * One thread means a host, join or close never overlaps another, so newSession and endSession
     * need no locking among themselves.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "ninaplayer-share-engine") }
    /**
     * Both fields are written on one thread and read on others, such as the binder thread in
     * remoteCatalog, so writes must be visible across threads.
     */
    @Volatile private var callback: IShareEngineCallback? = null
    @Volatile private var coordinator: ShareSessionCoordinator? = null

    private val binder = object : IShareEngine.Stub() {
        // Set on the binder thread at once rather than queued, so it also takes effect for actions
        // that are already waiting on the executor.
        override fun setCallback(callback: IShareEngineCallback?) {
            this@ShareEngineService.callback = callback
        }

        // host and join both go through newSession, which closes any running session first.
        override fun host(alias: String?) = run("host") { newSession().host(alias) }

        override fun join(inviteUri: String, alias: String?) = run("join") { newSession().join(inviteUri, alias) }

        override fun requestTracks(idsJson: String) = run("request-tracks") {
            // idsJson must be a JSON array of strings; malformed input throws inside run and comes
            // back as an ERROR event with stage request-tracks.
            val ids = JSONArray(idsJson)
            current().requestTracks(List(ids.length()) { ids.getString(it) })
        }

        override fun requestPlaylist(remotePlaylistId: String) = run("request-playlist") { current().requestPlaylist(remotePlaylistId) }

        // Not queued: it answers on the binder thread from whatever coordinator is current, and
        // gives an empty string when there is none.
        override fun remoteCatalog(): String = coordinator?.remoteCatalogJson().orEmpty()

        override fun closeSession() = run("close") { endSession() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Compartilhamento", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("NinaPlayer")
            .setContentText("Compartilhando músicas")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIFICATION_ID, notification)
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // The teardown is queued before shutdown, so it runs after any pending actions; shutdown
        // still lets queued tasks finish.
        executor.execute { endSession() }
        executor.shutdown()
        super.onDestroy()
    }

    private fun newSession(): ShareSessionCoordinator {
        endSession()
        return ShareSessionCoordinator(this, ::dispatch).also { coordinator = it }
    }

    private fun current(): ShareSessionCoordinator = coordinator ?: throw IllegalStateException("Nenhuma sessão de compartilhamento ativa")

    private fun endSession() {
        coordinator?.close()
        coordinator = null
    }

    private fun dispatch(event: String) {
        // Callback failures are swallowed so that a lost client does not stop the engine thread.
        runCatching { callback?.onEvent(event) }
        // The other side ended the session: this side's coordinator stops too.
        val body = JSONObject(event).optJSONObject("body")
        if (JSONObject(event).optString("type") == "STATE" && body?.optString("state") == "CLOSED") {
            val ended = coordinator
            // Captures the session that closed, so the teardown does nothing if a new session has
            // replaced it by the time it runs.
            executor.execute { if (coordinator === ended) endSession() }
        }
    }

    private fun run(stage: String, action: () -> Unit) {
        executor.execute {
            try {
                action()
            } catch (error: Throwable) {
                // Example: a join that throws with no message reaches the client as type ERROR,
                // with stage join and the fallback message.
                dispatch(JSONObject().put("type", "ERROR").put("body", JSONObject().put("stage", stage).put("message", error.message ?: "Falha no compartilhamento")).toString())
            }
        }
    }

    private companion object {
        const val CHANNEL_ID = "ninaplayer-share"
        const val NOTIFICATION_ID = 20_047
    }
}
