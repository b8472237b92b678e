/*
 * Carries optional descriptive fields for a source; each defaults to null, so callers set only the
 * fields they know.
 */
package br.com.evsavo.ninaplayer.core.download

data class DownloadSourceMetadata(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val year: Int? = null,
    val thumbnailUrl: String? = null,
    val artworkPath: String? = null,
    val extension: String? = null,
    val webpageUrl: String? = null,
)
