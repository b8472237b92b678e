/*
 * Snapshot of network class, battery percentage, charging state and storage health; storage is
 * treated as healthy unless set otherwise.
 */
package br.com.evsavo.ninaplayer.core.download

data class DeviceConditions(
    val network: NetworkClass,
    val batteryPercent: Int,
    val charging: Boolean,
    val storageHealthy: Boolean = true,
)
