/*
 * Inline-wrapped non-blank string that identifies a transcode job; blank values throw.
 */
package br.com.evsavo.ninaplayer.core.transcode

@JvmInline
value class TranscodeJobId(val value: String) {
    init {
        require(value.isNotBlank())
    }
}
