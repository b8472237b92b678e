/*
 * Describes edits to one track's catalog entry as a sealed set of four variants; each carries
 * trackId, so a when over them can be exhaustive without an else branch.
 */
package br.com.evsavo.ninaplayer.core.catalog

import br.com.evsavo.ninaplayer.core.library.TrackId

sealed interface CatalogCorrection {
    val trackId: TrackId

    data class SetRecordingKind(
        override val trackId: TrackId,
        val kind: RecordingKind,
    ) : CatalogCorrection

    data class SetWork(
        override val trackId: TrackId,
        val work: MusicalWorkCandidate?,
    ) : CatalogCorrection

    /**
     * The evidence field defaults to a fixed Portuguese label and may be set to null.
     */
    data class UpsertTag(
        override val trackId: TrackId,
        val facet: CatalogFacet,
        val value: String,
        val evidence: String? = "Correção da usuária",
    ) : CatalogCorrection

    /**
     * Tags are matched by facet and value; unlike UpsertTag, this variant has no evidence field.
     */
    data class RemoveTag(
        override val trackId: TrackId,
        val facet: CatalogFacet,
        val value: String,
    ) : CatalogCorrection
}
