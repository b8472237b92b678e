/*
 * Lists the facets that tags are grouped and sorted by when merging.
 */
package br.com.evsavo.ninaplayer.core.catalog

enum class CatalogFacet {
    GENRE,
    SUBGENRE,
    VIBE,
    INTENSITY,
    ERA,
    LANGUAGE,
    CONTEXT,
    RECORDING_VERSION,
    WORK_RELATION,
}
