/*
 * Battery threshold, 0 to 100 percent, gating transcoding, with an opt-out while charging.
 */
package br.com.evsavo.ninaplayer.core.transcode

data class TranscodePowerPolicy(
    val minimumBatteryPercent: Int = 20,
    val allowBelowThresholdWhenCharging: Boolean = true,
) {
    init {
        require(minimumBatteryPercent in 0..100)
    }
}
