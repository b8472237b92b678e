/*
 * Battery level, charging state and storage health; storage is assumed healthy unless stated.
 */
package br.com.evsavo.ninaplayer.core.transcode

data class TranscodeDeviceConditions(
    val batteryPercent: Int,
    val charging: Boolean,
    val storageHealthy: Boolean = true
)
