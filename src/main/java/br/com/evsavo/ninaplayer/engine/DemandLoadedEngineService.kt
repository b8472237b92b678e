/*
 * A base Android service that hands every client a plain Binder and is not restarted after the
 * system kills it.
 */
package br.com.evsavo.ninaplayer.engine

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

abstract class DemandLoadedEngineService : Service() {
    private val binder = Binder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY
}
