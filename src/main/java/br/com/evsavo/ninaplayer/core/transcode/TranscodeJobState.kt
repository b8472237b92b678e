/*
 * Transcode job lifecycle stages; TranscodeStateMachine defines which moves between them are
 * legal.
 */
package br.com.evsavo.ninaplayer.core.transcode

enum class TranscodeJobState {
    QUEUED,
    TRANSCODING,
    PUBLISHING,
    READY,
    FAILED,
    CANCELLED,
}
