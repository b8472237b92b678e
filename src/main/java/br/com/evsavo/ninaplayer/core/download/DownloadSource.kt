/*
 * Holds a download request; construction throws unless YouTubeUrlPolicy accepts the URL and
 * expectedBytes is null or non-negative.
 */
package br.com.evsavo.ninaplayer.core.download

data class DownloadSource(
    val url: String,
    val titleHint: String? = null,
    val expectedBytes: Long? = null,
) {
    init {
        require(YouTubeUrlPolicy.isAllowed(url)) { "DownloadSource requires a supported YouTube URL" }
        require(expectedBytes == null || expectedBytes >= 0)
    }
}
