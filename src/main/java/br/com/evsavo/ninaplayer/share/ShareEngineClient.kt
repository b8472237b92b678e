/*
 * Gives callers a simple front for a share engine that runs in a bound Android service. The first
 * call starts and binds the service and is held as the single pending action. When the binder
 * connects, the event callback is registered and that action runs. Engine events arrive as JSON
 * strings and go out to every listener. The fields remote, bound and pending are only read or
 * written under lock.
 */
package br.com.evsavo.ninaplayer.share

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class ShareEngineClient(context: Context) : AutoCloseable {
    private val app = context.applicationContext
    /**
     * A copy-on-write list lets events be sent to listeners while other threads add or remove
     * them.
     */
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val lock = Any()
    private var remote: IShareEngine? = null
    private var bound = false
    // Action queued until the service connects
    private var pending: (() -> Unit)? = null
    private val callback = object : IShareEngineCallback.Stub() {
        override fun onEvent(eventJson: String) {
            listeners.forEach { it(eventJson) }
        }
    }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val engine = IShareEngine.Stub.asInterface(service)
            synchronized(lock) {
                remote = engine
                // The callback is registered before the pending action runs, so events caused by
                // that action reach listeners.
                engine.setCallback(callback)
                pending?.let {
                    // Clearing pending first makes sure the queued action runs only once.
                    pending = null
                    it()
                }
            }
        }

        // The dead binding is released and bound cleared, so the next call starts and binds again.
        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(lock) {
                if (bound) runCatching { app.unbindService(this) }
                remote = null
                bound = false
            }
        }
    }

    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (String) -> Unit) {
        listeners.remove(listener)
    }

    fun host(alias: String = "NinaPlayer") = withEngine { it.host(alias) }

    fun join(inviteUri: String, alias: String = "NinaPlayer") = withEngine { it.join(inviteUri, alias) }

    fun requestTracks(ids: List<String>) = withEngine { it.requestTracks(JSONArray(ids).toString()) }

    fun requestPlaylist(id: String) = withEngine { it.requestPlaylist(id) }

    /**
     * Returns an empty string while no engine is connected.
     */
    fun remoteCatalog(): String = synchronized(lock) { remote?.remoteCatalog().orEmpty() }

    fun closeSession() {
        // Does nothing before the engine connects, and any failure of the remote call is
        // swallowed.
        synchronized(lock) { runCatching { remote?.closeSession() } }
    }

    private fun withEngine(action: (IShareEngine) -> Unit) {
        synchronized(lock) {
            val engine = remote
            if (engine != null) {
                action(engine)
                return
            }
            // Only one action is held. If host and then requestTracks are called before the engine
            // connects, only requestTracks runs.
            pending = { remote?.let(action) }
            // A bind is already in progress, so only the queued action is replaced.
            if (bound) return
            val intent = Intent(app, ShareEngineService::class.java)
            // The service is started as well as bound, so it is not tied only to this binding.
            ContextCompat.startForegroundService(app, intent)
            bound = app.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            // If the bind fails, the queued action is dropped and listeners get an ERROR event
            // with stage "bind".
            if (!bound) {
                pending = null
                listeners.forEach {
                    it("{\"type\":\"ERROR\",\"body\":{\"stage\":\"bind\",\"message\":\"Não consegui iniciar o compartilhamento.\"}}")
                }
            }
        }
    }

    /**
     * Unbinds and forgets the engine without stopping the started service. Listeners are cleared
     * outside the lock.
     */
    override fun close() {
        synchronized(lock) {
            pending = null
            if (bound) runCatching { app.unbindService(connection) }
            bound = false
            remote = null
        }
        listeners.clear()
    }
}
