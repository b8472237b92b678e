/*
 * Samples battery level, charging state and free space under the staging directory into one
 * TranscodeDeviceConditions value.
 */
package br.com.evsavo.ninaplayer.transcode

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.StatFs

import br.com.evsavo.ninaplayer.core.transcode.TranscodeDeviceConditions

import java.io.File

class TranscodeConditions(private val context: Context) {
    fun snapshot(stagingRoot: File): TranscodeDeviceConditions {
        val batteryManager = context.getSystemService(BatteryManager::class.java)
        // A missing service or a reading outside 0..100 falls back to 100.
        val batteryPercent = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
            ?: 100
        // A null receiver returns the sticky battery intent without registering anything.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Any nonzero plug type counts as charging; no intent means not charging.
        val charging = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val stat = StatFs(stagingRoot.absolutePath)
        // Healthy means at least 512 MiB (536,870,912 bytes) available.
        val availableStorage = stat.availableBytes >= 512L * 1024L * 1024L
        return TranscodeDeviceConditions(
            batteryPercent = batteryPercent,
            charging = charging,
            storageHealthy = availableStorage,
        )
    }
}
