/*
 * Carries one track's metadata and existing tags; requested facets default to every CatalogFacet
 * entry.
 */
package br.com.evsavo.ninaplayer.core.catalog

data class CatalogEnrichmentRequest(
    val metadata: LocalCatalogMetadata,
    val existingTags: List<SemanticMusicTag> = emptyList(),
    val requestedFacets: Set<CatalogFacet> = CatalogFacet.entries.toSet(),
)
