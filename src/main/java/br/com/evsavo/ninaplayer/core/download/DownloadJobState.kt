/*
 * Eleven lifecycle states for a download job; DownloadJob starts in QUEUED by default.
 */
package br.com.evsavo.ninaplayer.core.download

enum class DownloadJobState {
    QUEUED, WAITING_POLICY, RESOLVING, DOWNLOADING, DOWNLOADED_SOURCE,
    PAUSED_BY_USER, PAUSED_BY_POLICY, TRANSCODING, READY, CANCELLED, FAILED,
}
