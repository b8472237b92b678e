/*
 * Extracts a local-only playlist edit from Portuguese free text. One regex finds the target
 * playlist name, and the other finds a track count and an artist query; if any piece is missing,
 * resolve returns null. Track ids are taken from snapshot tracks that have an asset and whose
 * normalized artist contains the query. They are sorted by album and then title, and cut to the
 * count.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.agent.PlaylistUserIntentConstraints
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import java.text.Normalizer

object LocalPlaylistEditRequestResolver {
    /**
     * The lazy capture stops at the first edit verb that follows, so "na playlist Treino coloque
     * ..." gives "Treino".
     */
    private val targetPattern = Regex(
        "(?:na|a)\\s+playlist\\s+(.+?)\\s+(?=renomei|coloque|bote|use|deixe|troque)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Captures a one- to three-digit count and the artist text up to a stop word, punctuation or
     * the end, so "10 músicas do Queen" gives 10 and "Queen".
     */
    private val artistPattern = Regex(
        "(\\d{1,3})\\s+(?:m[uú]sicas?|faixas?)\\s+d[oa]s?\\s+(.+?)(?=\\s+(?:que|j[aá]|sem|somente|apenas)\\b|[,.;]|$)",
        RegexOption.IGNORE_CASE,
    )

    fun resolve(
        userText: String,
        snapshot: LibrarySnapshot,
        constraints: PlaylistUserIntentConstraints,
    ): LocalPlaylistEditRequest? {
        if (!constraints.localOnly) return null
        val target = targetPattern.find(userText)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?: return null
        val artistMatch = artistPattern.find(userText) ?: return null
        // The count is clamped, so "0" becomes 1 and "999" becomes 500.
        val exactCount = artistMatch.groupValues.getOrNull(1)
            ?.toIntOrNull()
            ?.coerceIn(1, 500)
            ?: return null
        val artistQuery = artistMatch.groupValues.getOrNull(2)
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?: return null
        val normalizedArtist = normalize(artistQuery)
        val playableIds = snapshot.assets.mapTo(hashSetOf()) { it.trackId }
        // Substring matching lets "queen" match "Queen & David Bowie". The result may hold fewer
        // than exactCount ids, or none, when too few tracks match.
        val trackIds = snapshot.tracks
            .asSequence()
            .filter { it.id in playableIds && normalize(it.artist).contains(normalizedArtist) }
            .sortedWith(compareBy({ normalize(it.album.orEmpty()) }, { normalize(it.title) }))
            .distinctBy { it.id }
            .take(exactCount)
            .map { it.id }
            .toList()
        return LocalPlaylistEditRequest(
            targetPlaylistName = target,
            requestedName = constraints.requestedName,
            artistQuery = artistQuery,
            exactTrackCount = exactCount,
            trackIds = trackIds,
        )
    }

    // Strips diacritics, lowercases and collapses punctuation and whitespace into single spaces.
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
            .replace("[^\\p{L}\\p{N} ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
}
