/*
 * Settings that decide when a download may start, covering network, battery, charging and storage.
 */
package br.com.evsavo.ninaplayer.core.download

data class DownloadPolicy(
    val allowMetered: Boolean = false,
    val minimumBatteryPercent: Int = 30,
    val allowBelowThresholdWhenCharging: Boolean = true,
    val requireHealthyStorage: Boolean = true,
)
