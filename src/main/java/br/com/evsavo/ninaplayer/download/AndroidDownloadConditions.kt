package br.com.evsavo.ninaplayer.download

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.StatFs
import br.com.evsavo.ninaplayer.core.download.DeviceConditions
import br.com.evsavo.ninaplayer.core.download.NetworkClass

/**
 * The device's network, battery and storage, as DownloadPolicyEvaluator reads them.
 */
class AndroidDownloadConditions(private val context: Context) {
    fun snapshot(expectedBytes: Long?): DeviceConditions {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.activeNetwork?.let(connectivity::getNetworkCapabilities)
        val network = when {
            capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkClass.NONE
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> NetworkClass.UNMETERED
            else -> NetworkClass.METERED
        }
        // As in TranscodeConditions: no reading or one outside 0..100 counts as a full battery.
        val batteryPercent = context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
            ?: 100
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val charging = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // The download needs its expected size free, on top of the 512 MiB the transcode step asks for.
        val available = StatFs(context.filesDir.absolutePath).availableBytes
        return DeviceConditions(
            network = network,
            batteryPercent = batteryPercent,
            charging = charging,
            storageHealthy = available >= (expectedBytes ?: 0L) + 512L * 1024L * 1024L,
        )
    }
}
