/*
 * Splits a plan's tracks into those found playable in the library snapshot and those that are not.
 * A planned track is matched first by its localTrackId and then by normalized artist and title. A
 * match counts only if some asset references its track id. Matched ids keep plan order without
 * repeats, and unresolved tracks are deduplicated by normalized key, keeping the first.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.agent.PlannedTrack
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlan
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.TrackId
import java.text.Normalizer
import java.util.Locale

object PlaylistPlanLocalReconciler {
    fun reconcile(plan: PlaylistPlan, snapshot: LibrarySnapshot): PlanLocalReconciliation {
        val tracksById = snapshot.tracks.associateBy { it.id }
        val tracksByKey = snapshot.tracks.groupBy { normalize(it.artist) to normalize(it.title) }
        // A track is playable only when at least one asset points to it.
        val playableTrackIds = snapshot.assets.map { it.trackId }.toSet()
        val local = mutableListOf<TrackId>()
        val unresolved = mutableListOf<PlannedTrack>()
        for (planned in plan.tracks) {
            // If an id match is not playable, matching falls back to artist and title instead of
            // marking the track unresolved.
            val byId = planned.localTrackId?.let(tracksById::get)
                ?.takeIf { it.id in playableTrackIds }
            val exact = byId ?: tracksByKey[normalize(planned.artist) to normalize(planned.title)]
                ?.firstOrNull { it.id in playableTrackIds }
            if (exact != null) {
                // If two planned entries resolve to the same track, it is added only once.
                if (exact.id !in local) local += exact.id
                continue
            }
            unresolved += planned
        }
        return PlanLocalReconciliation(
            exactLocalTrackIds = local,
            unresolved = unresolved.distinctBy { normalize(it.artist) to normalize(it.title) },
        )
    }

    // Drops accents, case, punctuation and repeated spaces so names match loosely.
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N} ]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
}
