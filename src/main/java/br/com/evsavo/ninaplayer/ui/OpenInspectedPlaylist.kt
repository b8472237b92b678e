/*
 * Opens a playlist in the player view. It tries to activate the playlist's deferred candidates,
 * ignoring any failure, then marks the playlist as inspected and switches the destination to
 * "PLAYER".
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.MutableState
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator

internal fun openInspectedPlaylist(animatedContentScope: AnimatedContentScope, playlistIntelligence: PlaylistIntelligenceCoordinator, inspectedPlaylistId: MutableState<String?>, destinationName: MutableState<String>, id: String) {
    // Activation runs before the id is set, the reverse of activateDeferredCandidates; a failure
    // here still lets navigation go ahead.
    animatedContentScope.runCatching { playlistIntelligence.activateDeferredCandidates(PlaylistId(id)) }
    inspectedPlaylistId.value = id
    destinationName.value = "PLAYER"
}
