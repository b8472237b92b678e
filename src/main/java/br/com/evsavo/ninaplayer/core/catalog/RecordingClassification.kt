/*
 * Classifies one recording by kind, relation to its work, performer and year; defaults describe an
 * unknown result with confidence 0.0.
 */
package br.com.evsavo.ninaplayer.core.catalog

data class RecordingClassification(
    val kind: RecordingKind = RecordingKind.UNKNOWN,
    val relation: WorkRelationKind = WorkRelationKind.UNKNOWN,
    val performer: String? = null,
    val releaseYear: Int? = null,
    val confidence: Double = 0.0,
    val provenance: TagProvenance = TagProvenance.MODEL_KNOWLEDGE,
    val evidence: String? = null,
    val sourceUrl: String? = null,
) {
    /**
     * Construction throws IllegalArgumentException when confidence is outside 0.0 to 1.0.
     */
    init {
        require(confidence in 0.0..1.0)
    }
}
