/*
 * Groups the source path, staging output path, track metadata and MP3 profile for one transcode.
 */
package br.com.evsavo.ninaplayer.core.transcode

data class TranscodeExecutionPlan(
    val sourcePath: String,
    val stagingOutputPath: String,
    val metadata: TranscodeTrackMetadata,
    val profile: Mp3OutputProfile
)
