/*
 * Links a remote manifest track to an optional local track and a flag for whether transfer is
 * needed.
 */
package br.com.evsavo.ninaplayer.core.share

import br.com.evsavo.ninaplayer.core.library.TrackId

data class ShareTrackResolution(
    val remoteTrack: ShareTrackManifest,
    val localTrackId: TrackId?,
    val needsTransfer: Boolean,
)
