/*
 * Validated tag for a catalog facet: construction throws on a blank value or a confidence outside
 * 0.0..1.0.
 */
package br.com.evsavo.ninaplayer.core.catalog

data class SemanticMusicTag(
    val facet: CatalogFacet,
    val value: String,
    val confidence: Double,
    val provenance: TagProvenance,
    val evidence: String? = null,
    val sourceUrl: String? = null,
    val userLocked: Boolean = provenance == TagProvenance.USER,
) {
    init {
        require(value.isNotBlank())
        require(confidence in 0.0..1.0)
        // Locking defaults on for USER tags; passing true with any other provenance throws.
        require(!userLocked || provenance == TagProvenance.USER) {
            "Only user tags may be locked"
        }
    }

    val normalizedValue: String
        get() = normalizeCatalogText(value)
}
