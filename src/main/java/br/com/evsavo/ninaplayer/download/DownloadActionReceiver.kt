package br.com.evsavo.ninaplayer.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.evsavo.ninaplayer.core.download.DownloadJobId

/**
 * The Pause and Cancel actions of the download notification.
 */
class DownloadActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(DownloadTransferJobService.EXTRA_JOB_ID)?.takeIf { it.isNotBlank() } ?: return
        val coordinator = DownloadCoordinator(context)
        when (intent.action) {
            ACTION_PAUSE -> coordinator.pause(DownloadJobId(id))
            ACTION_CANCEL -> coordinator.cancel(DownloadJobId(id))
        }
    }

    companion object {
        const val ACTION_PAUSE = "br.com.evsavo.ninaplayer.download.PAUSE"
        const val ACTION_CANCEL = "br.com.evsavo.ninaplayer.download.CANCEL"
    }
}
