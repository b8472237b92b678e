/*
 * Packs everything the panel's send action needs into a no-argument function object, so a caller
 * can hold it as a plain () -> Unit. Each invocation calls musicCompanionPanelSend with the fields
 * captured at construction. The message list, playback state and library are fixed values. The
 * MutableState fields and the ObjectRef are passed as holders rather than their current contents.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState

import br.com.evsavo.ninaplayer.agent.CompanionActionCoordinator
import br.com.evsavo.ninaplayer.agent.CompanionActionResult
import br.com.evsavo.ninaplayer.agent.MusicCompanionCoordinator
import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import br.com.evsavo.ninaplayer.core.agent.CompanionChatMessage
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.player.PlayerUiState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/* Forwards the captured panel state to the music companion panel's send action. */
class MusicCompanionSendLambda(
    @JvmField val messages: List<CompanionChatMessage>,
    @JvmField val scope: CoroutineScope,
    @JvmField val transcriptJson: MutableState<String>,
    @JvmField val researching: MutableState<Boolean>,
    @JvmField val question: MutableState<CompanionChatMessage?>,
    @JvmField val companion: MusicCompanionCoordinator,
    @JvmField val nowPlaying: PlayerUiState,
    @JvmField val library: LibrarySnapshot,
    @JvmField val handleActionResult: Ref.ObjectRef<(proposal: CompanionActionProposal, result: CompanionActionResult) -> Unit>,
    @JvmField val actions: CompanionActionCoordinator,
) : Function0<Unit> {
    /**
     * Every call forwards the same captured references and resets nothing, so repeated sends share
     * one transcript, one researching flag and one question holder.
     */
    override operator fun invoke() {
        musicCompanionPanelSend(
            messages, scope, transcriptJson, researching, question,
            companion, nowPlaying, library, handleActionResult, actions,
        )
    }
}
