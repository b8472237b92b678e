/*
 * Turns a download policy and the current device conditions into one gate. It checks storage, then
 * any network, then metered use, then battery, and the first failing check wins.
 */
package br.com.evsavo.ninaplayer.core.download

object DownloadPolicyEvaluator {
    fun evaluate(policy: DownloadPolicy, conditions: DeviceConditions): DownloadGate = when {
        policy.requireHealthyStorage && !conditions.storageHealthy -> DownloadGate.WAITING_STORAGE
        conditions.network == NetworkClass.NONE -> DownloadGate.WAITING_NETWORK
        !policy.allowMetered && conditions.network == NetworkClass.METERED -> {
            DownloadGate.WAITING_WIFI
        }
        // Charging lifts the battery limit only when the policy allows it; at 20% with a 30%
        // minimum and no charger, the gate waits for battery.
        conditions.batteryPercent < policy.minimumBatteryPercent &&
            (!conditions.charging || !policy.allowBelowThresholdWhenCharging) -> DownloadGate.WAITING_BATTERY
        else -> DownloadGate.ALLOW
    }
}
