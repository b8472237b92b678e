/*
 * Outcome of enriching one track: tags, recording and work classification, research flag and
 * suggested prompts.
 */
package br.com.evsavo.ninaplayer.core.catalog

import br.com.evsavo.ninaplayer.core.library.TrackId

/**
 * Only trackId and tags lack defaults.
 */
data class CatalogEnrichmentResult(
    val trackId: TrackId,
    val tags: List<SemanticMusicTag>,
    val recording: RecordingClassification = RecordingClassification(),
    val work: MusicalWorkCandidate? = null,
    val researchPerformed: Boolean = false,
    val providerId: String? = null,
    val model: String? = null,
    val suggestedPrompts: List<String> = emptyList(),
)
