/*
 * MP3 encoding settings; construction throws unless bitrate is 96–320 kbps and any non-null sample
 * rate is 8,000–192,000 Hz.
 */
package br.com.evsavo.ninaplayer.core.transcode

data class Mp3OutputProfile(
    val bitrateKbps: Int = 192,
    val sampleRateHz: Int? = null
) {
    init {
        require(bitrateKbps in 96..320)
        require(sampleRateHz == null || sampleRateHz in 8_000..192_000)
    }
}
