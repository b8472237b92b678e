/*
 * Why a transcode stopped early: a thread interrupt or the pause callback.
 */
package br.com.evsavo.ninaplayer.transcode

enum class FfmpegStopReason {
    INTERRUPTED,
    POLICY,
}
