/*
 * Runs a free-text music request through the playlist coordinator on the IO dispatcher and turns
 * its result into UI state: a status line in reply, the new playlist in readyPlaylist, and a
 * cleared prompt. Playback starts only when the text opens with a play phrase and the playlist is
 * locally playable; then the queue is prepared, played with autoplay and confirmed by a haptic.
 * The busy flag is reset on every exit, whether the call returns, throws or is cancelled.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.player.PlayerConnection
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.playlist.PlaylistApplyResult
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception from the request, except cancellation, becomes a Failed result, so the user gets a
 * retry message instead of an error.
 */
internal suspend fun submitMusicRequest(
    text: String,
    player: PlayerConnection,
    haptics: HapticFeedback,
    playlistIntelligence: PlaylistIntelligenceCoordinator,
    reply: MutableState<String?>,
    readyPlaylist: MutableState<Playlist?>,
    coordinator: PlayerQueueCoordinator,
    prompt: MutableState<String>,
    placeholderTurn: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = try {
            withContext(Dispatchers.IO) {
                playlistIntelligence.applyUserRequest(text)
            }
        } catch (exception: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops instead of showing a retry
            // message. The outer finally still clears busy.
            if (exception is CancellationException) throw exception
            PlaylistApplyResult.Failed(
                "Não consegui terminar esse pedido agora. Suas músicas continuam intactas; tente mais uma vez.",
            )
        }
        when (result) {
            is PlaylistApplyResult.Applied -> {
                val summary = result.summary
                // Zero counts are left out. For example, a playlist "Mix" with 5 local, 0 pending
                // and 2 review tracks gives "Mix · 5 prontas para ouvir · 2 precisam de
                // confirmação".
                reply.value = buildString {
                    append("${result.playlist.name} · ${summary.playableLocalCount} prontas para ouvir")
                    if (summary.pendingRemoteCount > 0) {
                        append(" · ${summary.pendingRemoteCount} sendo buscadas")
                    }
                    if (summary.needsReviewCount > 0) {
                        append(" · ${summary.needsReviewCount} precisam de confirmação")
                    }
                }
                readyPlaylist.value = result.playlist
                // Start playback right away only when the request opens with a play verb.
                val askedToPlayNow = Regex("""^(toca|toque|quero ouvir|coloca|bota)\b""", RegexOption.IGNORE_CASE)
                    .containsMatchIn(text)
                // Both conditions are needed. "toca algo calmo" starts playback, but "tocar algo"
                // and " toca" do not: the word boundary rejects "tocar", and the anchor rejects
                // leading spaces. Without a match, the playlist is only offered through
                // readyPlaylist.
                if (summary.isLocallyPlayable && askedToPlayNow) {
                    // This call sits outside the inner try, so its exceptions propagate to the
                    // caller rather than becoming a Failed reply. In that case the prompt is not
                    // cleared.
                    val prepared = withContext(Dispatchers.IO) {
                        coordinator.preparePlaylist(result.playlist.id, autoPlay = true)
                    }
                    player.playQueue(prepared.queue, autoPlay = true)
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                }
                prompt.value = ""
                placeholderTurn.value = placeholderTurn.value + 1
            }

            is PlaylistApplyResult.Failed -> reply.value = result.message
        }
    } finally {
        busy.value = false
    }
}
