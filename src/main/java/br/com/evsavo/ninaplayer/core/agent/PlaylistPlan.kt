/*
 * Holds a proposed playlist change: operation, optional target id, display name, planned tracks,
 * and optional mode, dynamic rule and request text, checked by PlaylistPlanValidator.
 */
package br.com.evsavo.ninaplayer.core.agent

import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode

data class PlaylistPlan(
    val operation: PlaylistOperation,
    val targetPlaylistId: PlaylistId?,
    val displayName: String,
    val tracks: List<PlannedTrack>,
    val playlistMode: PlaylistMode? = null,
    val dynamicRule: DynamicPlaylistRule? = null,
    val originalUserIntent: String? = null
)
