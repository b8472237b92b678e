/*
 * Holds the settings for building a dynamic playlist: its size, tag filters, web fill, score floor
 * and per-artist cap.
 */
package br.com.evsavo.ninaplayer.core.library

data class DynamicPlaylistRule(
    val targetTrackCount: Int = 20,
    val include: List<PlaylistTagCriterion> = emptyList(),
    val exclude: List<PlaylistTagCriterion> = emptyList(),
    val allowWebFill: Boolean = true,
    val minOverallScore: Double = 0.3,
    val maxTracksPerArtist: Int = 2
) {
    /**
     * Out-of-range values throw IllegalArgumentException when the rule is constructed.
     */
    init {
        require(targetTrackCount in 1..500)
        require(minOverallScore in 0.0..1.0)
        require(maxTracksPerArtist in 1..50)
    }
}
