/*
 * Lists where a tag came from; only USER tags may be locked.
 */
package br.com.evsavo.ninaplayer.core.catalog

enum class TagProvenance {
    LOCAL_METADATA,
    MODEL_KNOWLEDGE,
    WEB_RESEARCH,
    USER,
}
