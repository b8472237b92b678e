/*
 * The result of the version probe: readiness, first output line, and detail text.
 */
package br.com.evsavo.ninaplayer.transcode

data class FfmpegHealth(
    val ready: Boolean,
    val versionLine: String?,
    val detail: String,
)
