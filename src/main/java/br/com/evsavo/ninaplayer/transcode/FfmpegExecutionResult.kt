/*
 * The outcome of one transcode: success flag, exit code, output path, log, and stop reason.
 */
package br.com.evsavo.ninaplayer.transcode

data class FfmpegExecutionResult(
    val ok: Boolean,
    val exitCode: Int,
    val outputPath: String?,
    val log: String,
    val stopReason: FfmpegStopReason? = null,
)
