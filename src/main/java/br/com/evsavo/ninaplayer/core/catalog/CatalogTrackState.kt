/*
 * Enrichment stages and review states a catalog profile can be in.
 */
package br.com.evsavo.ninaplayer.core.catalog

enum class CatalogTrackState {
    UNENRICHED,
    METADATA_ONLY,
    MODEL_ENRICHED,
    WEB_ENRICHED,
    USER_REVIEWED,
    NEEDS_REVIEW,
}
