/*
 * Describes one action the companion proposes for a track, tied to its originating request.
 */
package br.com.evsavo.ninaplayer.core.agent

import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackId

data class CompanionActionProposal(
    val id: String,
    val requestId: String,
    val type: CompanionActionType,
    val trackId: TrackId,
    val playlistId: PlaylistId? = null,
    val artist: String,
    val title: String,
    val reason: String? = null
) {
    /**
     * Only deleting the track needs confirmation; the other three types do not.
     */
    val requiresConfirmation: Boolean get() = type == CompanionActionType.DELETE_CURRENT_TRACK
}
