package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.library.TrackId

/**
 * The tracks that share one [value] of a catalog [facet].
 */
internal data class TagBucket(
    val facet: CatalogFacet,
    val value: String,
    val trackIds: List<TrackId>,
)
