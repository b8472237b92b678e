/*
 * Builds an "artist - title.mp3" file name from track metadata, cleaning each part separately.
 */
package br.com.evsavo.ninaplayer.core.transcode

object Mp3FileNamePolicy {
    fun build(metadata: TranscodeTrackMetadata): String {
        val artist = clean(metadata.artist)
        val title = clean(metadata.title)
        return "$artist - $title.mp3"
    }

    /**
     * Path-unsafe and control characters become spaces and whitespace runs collapse to one space;
     * edge spaces and dots are trimmed, the result is capped at 96 characters, and a blank result
     * becomes "Música".
     */
    private fun clean(value: String): String =
        value
            .replace(Regex("""[\\/:*?"<>|\u0000-\u001F]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '.')
            .take(96)
            .ifBlank { "Música" }
}
