/*
 * Why a job is paused: by the user, an unmet device condition, the system, or retry backoff.
 */
package br.com.evsavo.ninaplayer.core.download

enum class DownloadPauseReason {
    USER,
    NETWORK,
    WIFI,
    BATTERY,
    STORAGE,
    SYSTEM,
    RETRY_BACKOFF,
}
