/*
 * Holds a track's catalog state, its semantic tags, optional recording and work classifications,
 * and details of the last enrichment attempt.
 */
package br.com.evsavo.ninaplayer.core.catalog

import br.com.evsavo.ninaplayer.core.library.TrackId

data class CatalogTrackProfile(
    val trackId: TrackId,
    val state: CatalogTrackState,
    val tags: List<SemanticMusicTag>,
    val recording: RecordingClassification? = null,
    val work: MusicalWorkCandidate? = null,
    val lastEnrichedAtMillis: Long? = null,
    val lastProviderId: String? = null,
    val lastModel: String? = null,
    val lastError: String? = null,
    val generation: Int = 0,
)
