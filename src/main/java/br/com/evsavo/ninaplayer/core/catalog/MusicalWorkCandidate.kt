/*
 * Describes one proposed musical work, with a confidence score, its provenance and optional
 * evidence, and gives it a comparison key.
 */
package br.com.evsavo.ninaplayer.core.catalog

data class MusicalWorkCandidate(
    val title: String,
    val primaryCreator: String? = null,
    val firstReleaseYear: Int? = null,
    val language: String? = null,
    val confidence: Double,
    val provenance: TagProvenance,
    val evidence: String? = null,
    val sourceUrl: String? = null,
) {
    init {
        require(title.isNotBlank())
        // Construction throws IllegalArgumentException for a blank title or a confidence outside
        // zero to one.
        require(confidence in 0.0..1.0)
    }

    /**
     * Joins the normalized creator, the normalized title and the year with "|"; a missing year
     * leaves the last field empty, so otherwise equal candidates with and without a year get
     * different keys.
     */
    val canonicalKey: String
        get() = listOf(
            normalizeCatalogText(primaryCreator.orEmpty()),
            normalizeCatalogText(title),
            firstReleaseYear?.toString().orEmpty(),
        ).joinToString("|")
}
