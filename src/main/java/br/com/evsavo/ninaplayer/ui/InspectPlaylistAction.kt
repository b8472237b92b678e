/*
 * Handles a request to inspect a playlist by storing its id in the shared state that
 * loadActivePlaylistCandidates prefers over the player's playlist, then activating that playlist's
 * deferred candidates.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.MutableState

import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator

internal class InspectPlaylistAction(
    private val scope: AnimatedContentScope,
    private val inspectedPlaylistId: MutableState<String?>,
    private val playlistIntelligence: PlaylistIntelligenceCoordinator,
) : (PlaylistId) -> Unit {
    override fun invoke(id: PlaylistId) {
        inspectedPlaylistId.value = id.value
        // Activation failures are swallowed, so the inspected id stays set even if this call
        // throws.
        runCatching { playlistIntelligence.activateDeferredCandidates(id) }
    }
}
