/*
 * Lists the six states a CatalogEnrichmentJob can hold; QUEUED is its default.
 */
package br.com.evsavo.ninaplayer.core.catalog

enum class CatalogEnrichmentJobState {
    QUEUED,
    RUNNING,
    WAITING_FOR_PROVIDER,
    RETRY,
    COMPLETE,
    FAILED,
}
