/*
 * Bundles a playback queue with a list of track IDs reported as missing.
 */
package br.com.evsavo.ninaplayer.core.player

import br.com.evsavo.ninaplayer.core.library.TrackId

data class QueueBuildResult(
    val queue: PlaybackQueue,
    val missingTrackIds: List<TrackId>,
)
