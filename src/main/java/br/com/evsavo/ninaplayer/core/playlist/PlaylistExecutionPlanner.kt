/*
 * Turns an agent's playlist plan into an executable plan by reconciling its tracks against the
 * local library snapshot, then choosing the library mutation for the plan's operation.
 * Reconciliation must run first, because every mutation is built from its exact local track ids.
 * The unresolved tracks it reports are passed on as remote candidates, except for REMOVE_TRACKS
 * and REORDER. A separate flag records whether the playlist should materialize dynamically.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlan
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation

object PlaylistExecutionPlanner {
    /**
     * playlistIdForCreate is used only for CREATE; every other operation needs
     * plan.targetPlaylistId, and requireNotNull throws IllegalArgumentException when it is null.
     */
    fun build(plan: PlaylistPlan, playlistIdForCreate: PlaylistId, snapshot: LibrarySnapshot): PlaylistExecutionPlan {
        val local = PlaylistPlanLocalReconciler.reconcile(plan, snapshot)
        val mutation = when (plan.operation) {
            PlaylistOperation.CREATE -> PlaylistMutation.Create(
                playlistId = playlistIdForCreate,
                name = plan.displayName,
                prompt = plan.originalUserIntent,
                trackIds = local.exactLocalTrackIds,
                mode = plan.playlistMode ?: PlaylistMode.STATIC,
                dynamicRule = plan.dynamicRule,
            )
            PlaylistOperation.EXTEND -> PlaylistMutation.Extend(requireNotNull(plan.targetPlaylistId), local.exactLocalTrackIds)
            // Converting to a set drops the plan order, which other mutations keep as a list.
            PlaylistOperation.REMOVE_TRACKS -> PlaylistMutation.RemoveTracks(requireNotNull(plan.targetPlaylistId), local.exactLocalTrackIds.toSet())
            PlaylistOperation.REORDER -> PlaylistMutation.Reorder(requireNotNull(plan.targetPlaylistId), local.exactLocalTrackIds)
            PlaylistOperation.REPLACE_TRACKS -> PlaylistMutation.ReplaceTracks(requireNotNull(plan.targetPlaylistId), local.exactLocalTrackIds)
            // REFINE passes null rather than a blank name or an empty local track list.
            PlaylistOperation.REFINE -> PlaylistMutation.Refine(
                playlistId = requireNotNull(plan.targetPlaylistId),
                name = plan.displayName.takeIf { it.isNotBlank() },
                prompt = plan.originalUserIntent,
                mode = plan.playlistMode,
                dynamicRule = plan.dynamicRule,
                localTrackIds = local.exactLocalTrackIds.takeIf { it.isNotEmpty() },
            )
        }
        // Removing and reordering act only on tracks already matched locally, so their unresolved
        // entries are dropped instead of being searched remotely.
        val remoteCandidates = if (plan.operation in setOf(PlaylistOperation.REMOVE_TRACKS, PlaylistOperation.REORDER)) {
            emptyList()
        } else {
            local.unresolved
        }
        // A dynamic rule makes the plan materialize dynamically even when the mode is STATIC or null.
        val materializeDynamic = plan.playlistMode in setOf(PlaylistMode.DYNAMIC, PlaylistMode.HYBRID) || plan.dynamicRule != null
        return PlaylistExecutionPlan(mutation, remoteCandidates, materializeDynamic)
    }
}
