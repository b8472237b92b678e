/*
 * Snapshot of one download's byte counts, file paths, speed and time left.
 */
package br.com.evsavo.ninaplayer.core.download

data class DownloadProgress(
    val bytesDownloaded: Long = 0,
    val totalBytes: Long? = null,
    val partialPath: String? = null,
    val outputPath: String? = null,
    val speedBytesPerSecond: Long? = null,
    val etaSeconds: Int? = null,
) {
    /**
     * Null when the size is unknown or zero, so there is no division by zero; 50 of 200 bytes
     * gives 0.25.
     */
    val fraction: Double? get() = totalBytes
        ?.takeIf { it > 0 }
        ?.let { bytesDownloaded.toDouble() / it.toDouble() }
}
