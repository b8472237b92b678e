/*
 * Holds a source URL with bytes downloaded so far (zero by default), plus a total size and partial
 * file URI that may be null.
 */
package br.com.evsavo.ninaplayer.core.download

data class DownloadCheckpoint(
    val sourceUrl: String,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long? = null,
    val partialFileUri: String? = null,
)
