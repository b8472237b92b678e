package br.com.evsavo.ninaplayer.core.transcode

object TranscodePolicyEvaluator {
    /**
     * Storage health is checked first; a low battery only blocks transcoding
     * unless the device is charging and the policy allows that exception.
     */
    fun evaluate(
        policy: TranscodePowerPolicy,
        conditions: TranscodeDeviceConditions,
    ): TranscodeGate = when {
        !conditions.storageHealthy -> TranscodeGate.WAITING_STORAGE
        // With threshold 20 and battery 15, charging with the exception allowed gives ALLOW; not
        // charging gives WAITING_BATTERY.
        conditions.batteryPercent < policy.minimumBatteryPercent &&
            (!conditions.charging || !policy.allowBelowThresholdWhenCharging) -> TranscodeGate.WAITING_BATTERY
        else -> TranscodeGate.ALLOW
    }
}
