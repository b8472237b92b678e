/*
 * Marks whether a job was requested by the user or created for recovery.
 */
package br.com.evsavo.ninaplayer.core.download

enum class DownloadIntent {
    USER_REQUESTED,
    RECOVERY,
}
