/*
 * Carries the tags for a transcode, and construction throws IllegalArgumentException on a blank
 * title or artist.
 */
package br.com.evsavo.ninaplayer.core.transcode

data class TranscodeTrackMetadata(
    val title: String,
    val artist: String,
    val album: String? = null,
    val year: Int? = null,
    val artworkPath: String? = null
) {
    init {
        require(title.isNotBlank())
        require(artist.isNotBlank())
        // A null year skips the check, while 999 or 10000 throw.
        year?.let { require(it in 1000..9999) }
    }
}
