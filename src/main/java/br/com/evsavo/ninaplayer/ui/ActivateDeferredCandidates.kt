/*
 * Marks a playlist as inspected, then asks the playlist coordinator to activate its deferred
 * candidates, ignoring any failure from that call.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.MutableState
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator

internal fun activateDeferredCandidates(animatedContentScope: AnimatedContentScope, inspectedPlaylistId: MutableState<String?>, playlistIntelligence: PlaylistIntelligenceCoordinator, id: String) {
    inspectedPlaylistId.value = id
    // Any exception is caught and dropped, so the inspected id set above stays in place.
    animatedContentScope.runCatching { playlistIntelligence.activateDeferredCandidates(PlaylistId(id)) }
}
