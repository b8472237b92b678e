/*
 * Holds either ALLOW or one WAITING value naming what a download is waiting on.
 */
package br.com.evsavo.ninaplayer.core.download

enum class DownloadGate {
    ALLOW,
    WAITING_NETWORK,
    WAITING_WIFI,
    WAITING_BATTERY,
    WAITING_STORAGE,
}
