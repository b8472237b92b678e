/*
 * Three commands for a download: keep running, pause or cancel.
 */
package br.com.evsavo.ninaplayer.core.download

enum class DownloadControlAction {
    RUN,
    PAUSE,
    CANCEL,
}
