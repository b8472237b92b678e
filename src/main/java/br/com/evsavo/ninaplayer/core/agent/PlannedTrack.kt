package br.com.evsavo.ninaplayer.core.agent

import br.com.evsavo.ninaplayer.core.library.TrackId

/** One track proposed by the model. */
data class PlannedTrack(
    val artist: String,
    val title: String,
    val reason: String? = null,
    /** Local library track this entry refers to, if any. */
    val localTrackId: TrackId? = null,
    /** Source URL this entry refers to, if any. */
    val sourceUrl: String? = null,
    val referenceMode: ReferenceMode? = null,
)
