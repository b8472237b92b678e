/*
 * Turns an agent proposal into a playlist, queue, listen-later or file change and reports the
 * outcome as a CompanionActionResult rather than throwing. apply handles the four proposal types.
 * For a track deletion it only builds a plan and a question, so nothing is removed until the
 * caller passes the same proposal to confirmDelete. When the system must approve MediaStore
 * removals, confirmDelete returns that request, and after approval the caller finishes with
 * finishSystemConfirmedDelete. Both deletion paths reach finalizeDelete only when the number of
 * deleted assets matches what was expected; otherwise the catalog record is kept.
 */
package br.com.evsavo.ninaplayer.agent

import android.content.Context

import br.com.evsavo.ninaplayer.core.agent.CompanionActionProposal
import br.com.evsavo.ninaplayer.core.agent.CompanionActionType
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.library.AssetDeletionCoordinator
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.SqliteListenLaterRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator
import br.com.evsavo.ninaplayer.playlist.PlaylistApplyResult
import br.com.evsavo.ninaplayer.playlist.PlaylistIntelligenceCoordinator
import kotlin.coroutines.cancellation.CancellationException

/** Aplica ações propostas pelo agente; exclusões de arquivos só acontecem após confirmação. */
class CompanionActionCoordinator(context: Context, private val playlistIntelligence: PlaylistIntelligenceCoordinator) {
    /**
     * Every collaborator below is built from the application context rather than from the context
     * passed in.
     */
    private val app = context.applicationContext
    private val music = SqliteMusicRepository(app)
    private val listenLater = SqliteListenLaterRepository(app)
    private val playback = PlayerQueueCoordinator(app)
    private val deletion = AssetDeletionCoordinator(app.contentResolver)

    /**
     * Any exception thrown inside the block, except cancellation, becomes Failed, using the exception
     * message when there is one, so callers get a result instead of an exception.
     */
    suspend fun apply(proposal: CompanionActionProposal): CompanionActionResult = runCatching {
        when (proposal.type) {
            CompanionActionType.REMOVE_CURRENT_FROM_PLAYLIST -> {
                // A proposal without a playlist id throws here, and getOrElse turns that into
                // Failed carrying this message.
                val playlistId = requireNotNull(proposal.playlistId) { "A fila atual não veio de uma playlist." }
                // The suppression is recorded before the queue is trimmed and listeners are
                // notified, so a library reload already sees the track as suppressed.
                music.suppressTrackInPlaylist(playlistId, proposal.trackId, proposal.reason)
                playback.removeTrackFromActiveQueue(proposal.trackId)
                LibraryChangeSignal.notify(app)
                CompanionActionResult.Applied("Tirei “${proposal.title}” desta playlist e guardei sua correção para ela não voltar sozinha.", true)
            }
            CompanionActionType.DELETE_CURRENT_TRACK -> {
                // Only plans the deletion; no file or record is touched until confirmDelete.
                val plan = music.planDeleteTrack(proposal.trackId)
                val refs = plan.referencedByPlaylists.size
                CompanionActionResult.DeleteConfirmationRequired(
                    proposal,
                    plan,
                    buildString {
                        append("Apagar o arquivo de “${proposal.title}” do aparelho")
                        // The suffix appears only when playlists reference the track: with refs =
                        // 1 it reads "e remover de 1 playlist", with refs = 3 it reads "de 3
                        // playlists".
                        if (refs > 0) append(" e remover de $refs playlist${if (refs == 1) "" else "s"}")
                        append("?")
                    },
                )
            }
            CompanionActionType.FIND_MORE_BY_CURRENT_ARTIST -> {
                // If there is no playlist id, or the id no longer resolves to a playlist,
                // existingName is null and the request creates a new playlist instead of extending
                // one.
                val existingName = proposal.playlistId?.let { music.findPlaylist(it)?.name }
                val prompt = if (existingName != null) {
                    "Amplie a playlist \"$existingName\" com mais músicas de ${proposal.artist}, usando primeiro a biblioteca local e sem repetir faixas."
                } else {
                    "Crie uma playlist chamada \"Mais de ${proposal.artist}\" com músicas de ${proposal.artist}, usando primeiro a biblioteca local e sem repetir faixas."
                }
                // A Failed result from the playlist coordinator is passed on with its own message
                // and does not go through getOrElse.
                when (val applied = playlistIntelligence.applyUserRequest(prompt)) {
                    is PlaylistApplyResult.Applied -> CompanionActionResult.Applied(
                        buildString {
                            append("Separei mais de ${proposal.artist} em “${applied.playlist.name}”")
                            // Each count is appended only when positive: 4 local and 0 pending
                            // gives "… · 4 já disponíveis."
                            if (applied.summary.playableLocalCount > 0) append(" · ${applied.summary.playableLocalCount} já disponíveis")
                            if (applied.summary.pendingRemoteCount > 0) append(" · ${applied.summary.pendingRemoteCount} a caminho")
                            append(".")
                        },
                    )
                    is PlaylistApplyResult.Failed -> CompanionActionResult.Failed(applied.message)
                }
            }
            CompanionActionType.SAVE_CURRENT_FOR_LATER -> {
                // When the proposal has no reason, a reminder text is built from the artist and
                // title.
                listenLater.save(proposal.trackId, proposal.reason ?: "Guardar ${proposal.artist} — ${proposal.title} para ouvir depois")
                CompanionActionResult.Applied("Guardei “${proposal.title}” em Ouvir depois e deixei um lembrete pendente.")
            }
        }
    }.getOrElse {
        // Rethrowing keeps coroutine cancellation propagating instead of reporting it as a failed
        // action.
        if (it is CancellationException) throw it
        CompanionActionResult.Failed(it.message ?: "Não consegui aplicar essa ação agora; sua biblioteca ficou preservada.")
    }

    /**
     * The plan is rebuilt here instead of reusing the one from apply, so the deletion uses the
     * catalog as it is at confirmation time.
     */
    fun confirmDelete(proposal: CompanionActionProposal): CompanionActionResult {
        if (proposal.type != CompanionActionType.DELETE_CURRENT_TRACK) return CompanionActionResult.Failed("Essa confirmação não corresponde a uma exclusão.")
        val plan = music.planDeleteTrack(proposal.trackId)
        return when (val action = deletion.delete(plan.assets)) {
            is AssetDeletionCoordinator.Action.NeedsSystemConfirmation -> CompanionActionResult.SystemDeleteConfirmationRequired(proposal, action.request)
            is AssetDeletionCoordinator.Action.Deleted -> {
                // A partial deletion, such as 1 of 2 assets removed, leaves the catalog untouched
                // so the file that is still on the device keeps its record.
                if (action.count != plan.assets.size) {
                    CompanionActionResult.Failed("Alguns arquivos continuaram no aparelho; mantive o registro para evitar perda de referência.")
                } else finalizeDelete(proposal)
            }
            is AssetDeletionCoordinator.Action.Failed -> CompanionActionResult.Failed("O Android não conseguiu apagar essa música: ${action.message}")
        }
    }

    fun finishSystemConfirmedDelete(proposal: CompanionActionProposal): CompanionActionResult {
        // The plan still lists the MediaStore assets, and deleteAfterMediaStoreConfirmation
        // receives the full list.
        val plan = music.planDeleteTrack(proposal.trackId)
        return when (val action = deletion.deleteAfterMediaStoreConfirmation(plan.assets)) {
            is AssetDeletionCoordinator.Action.Deleted -> {
                // MediaStore assets were already removed by the system dialog; only the rest is counted here.
                val expected = plan.assets.count { it.source != AssetSourceKind.MEDIASTORE }
                if (action.count != expected) CompanionActionResult.Failed("Alguns arquivos continuaram no aparelho; mantive o registro da música.")
                else finalizeDelete(proposal)
            }
            is AssetDeletionCoordinator.Action.Failed -> CompanionActionResult.Failed("O Android confirmou uma parte, mas faltou apagar outro arquivo: ${action.message}")
            is AssetDeletionCoordinator.Action.NeedsSystemConfirmation -> CompanionActionResult.Failed("O Android pediu uma segunda confirmação inesperada; mantive o registro da música.")
        }
    }

    private fun finalizeDelete(proposal: CompanionActionProposal): CompanionActionResult {
        // The track leaves the active queue before the catalog row is removed. The change signal
        // fires whether or not the catalog still had the track.
        playback.removeTrackFromActiveQueue(proposal.trackId)
        val deleted = music.deleteTrackEverywhere(proposal.trackId)
        LibraryChangeSignal.notify(app)
        // A false result means the files are gone but the catalog had no such track, and it is
        // reported as Failed.
        return if (deleted) CompanionActionResult.Applied("Apaguei “${proposal.title}” do aparelho e limpei as referências.", true)
        else CompanionActionResult.Failed("O arquivo foi removido, mas o catálogo já não tinha essa música. Vou reconciliar a biblioteca na próxima leitura.")
    }
}
