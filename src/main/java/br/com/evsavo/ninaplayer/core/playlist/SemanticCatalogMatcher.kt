/*
 * Ranks library tracks for a dynamic playlist by how well their catalog tags meet the rule's
 * weighted include criteria. rank keeps playable, non-excluded tracks, scores each through score,
 * sorts them and caps picks per artist. score drops tracks that hit an exclude criterion, miss a
 * required one or fall below the minimum score.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.catalog.SemanticMusicTag
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.PlaylistTagCriterion
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackId
import java.text.Normalizer
import java.util.Locale

object SemanticCatalogMatcher {

    data class ScoredTrack(
        val track: Track,
        val score: Double,
        val matched: List<PlaylistTagCriterion>
    )

    fun rank(
        snapshot: LibrarySnapshot,
        profiles: Map<TrackId, CatalogTrackProfile>,
        rule: DynamicPlaylistRule,
        excludedTrackIds: Set<TrackId> = emptySet(),
        limit: Int = rule.targetTrackCount
    ): List<ScoredTrack> {
        if (limit <= 0) return emptyList()
        /**
         * A track is playable when its id appears among the snapshot's assets.
         */
        val playableTrackIds = snapshot.assets.map { it.trackId }.toSet()
        val ranked = snapshot.tracks.asSequence()
            .filter { it.id in playableTrackIds && it.id !in excludedTrackIds }
            .mapNotNull { track -> score(track, profiles[track.id], rule) }
            .sortedWith(
                compareByDescending<ScoredTrack> { it.score }
                    .thenBy { normalize(it.track.artist) }
                    .thenBy { normalize(it.track.title) }
            )
            .toList()

        // Caps how many tracks of the same (normalized) artist are picked.
        val artistCounts = mutableMapOf<String, Int>()
        val selected = mutableListOf<ScoredTrack>()
        for (candidate in ranked) {
            val artistKey = normalize(candidate.track.artist)
            // Skipping an artist who has reached the cap lets lower-ranked tracks by other artists
            // fill the slots.
            if ((artistCounts[artistKey] ?: 0) >= rule.maxTracksPerArtist) continue
            selected += candidate
            artistCounts[artistKey] = (artistCounts[artistKey] ?: 0) + 1
            if (selected.size >= limit) break
        }
        return selected
    }

    private fun score(
        track: Track,
        profile: CatalogTrackProfile?,
        rule: DynamicPlaylistRule
    ): ScoredTrack? {
        // Without a profile, every criterion sees a confidence of 0.0.
        val tags = profile?.tags.orEmpty()
        if (rule.exclude.any { criterion -> matches(tags, criterion) }) return null
        if (rule.include.filter { it.required }.any { criterion -> !matches(tags, criterion) }) return null
        if (rule.include.isEmpty()) {
            // With no include criteria, each surviving track gets a flat 0.5 that is never checked
            // against minOverallScore.
            return ScoredTrack(track = track, score = 0.5, matched = emptyList())
        }

        val matched = rule.include.filter { criterion -> matches(tags, criterion) }

        // The floor avoids dividing by zero when all weights are zero.
        val possible = rule.include.sumOf { it.weight }.coerceAtLeast(0.0001)
        // Each weight is scaled by its best confidence: weights 2 and 1, with only the first
        // matched at 0.8, give 1.6 / 3 ≈ 0.53.
        val matchedWeight = matched.sumOf { criterion -> criterion.weight * bestConfidence(tags, criterion) }
        val score = (matchedWeight / possible).coerceIn(0.0, 1.0)
        if (score < rule.minOverallScore) return null
        return ScoredTrack(track = track, score = score, matched = matched)
    }

    private fun matches(tags: List<SemanticMusicTag>, criterion: PlaylistTagCriterion): Boolean {
        return bestConfidence(tags, criterion) >= criterion.minConfidence
    }

    /**
     * Takes the highest confidence among tags with the same facet and an equal normalized value,
     * or 0.0 if there are none.
     */
    private fun bestConfidence(tags: List<SemanticMusicTag>, criterion: PlaylistTagCriterion): Double {
        return tags
            .filter { it.facet == criterion.facet && normalize(it.value) == normalize(criterion.value) }
            .maxOfOrNull { it.confidence }
            ?: 0.0
    }

    /**
     * NFD decomposition plus mark stripping turns "é" into "e", and runs of whitespace collapse to
     * one space.
     */
    internal fun normalize(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("\\s+".toRegex(), " ")
            .trim()
    }
}
