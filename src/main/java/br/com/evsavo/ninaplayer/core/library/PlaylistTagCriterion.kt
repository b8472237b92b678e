/*
 * Holds one playlist matching condition: a catalog facet value with confidence, weight and
 * required settings.
 */
package br.com.evsavo.ninaplayer.core.library

import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet

data class PlaylistTagCriterion(
    val facet: CatalogFacet,
    val value: String,
    val minConfidence: Double = 0.65,
    val weight: Double = 1.0,
    val required: Boolean = false,
) {
    /**
     * Construction throws IllegalArgumentException for a blank value, a confidence outside 0..1 or
     * a weight outside 0..5.
     */
    init {
        require(value.isNotBlank())
        require(minConfidence in 0.0..1.0)
        require(weight in 0.0..5.0)
    }
}
