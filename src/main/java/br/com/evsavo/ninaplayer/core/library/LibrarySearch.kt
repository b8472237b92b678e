/*
 * Ranks a snapshot's tracks against a text query by normalizing the query and each track's title,
 * artist and album, and scoring each track on an ordered ladder of exact, prefix, substring,
 * all-token and one-edit matches. Tracks scoring zero are dropped.
 */
package br.com.evsavo.ninaplayer.core.library

import java.text.Normalizer
import kotlin.math.abs

object LibrarySearch {
    fun tracks(snapshot: LibrarySnapshot, query: String, limit: Int = 100): List<Track> {
        val needle = normalize(query)
        // A blank query skips scoring and returns the first limit tracks in snapshot order.
        if (needle.isBlank()) return snapshot.tracks.take(limit)
        val tokens = needle.split(*charArrayOf()).filter { it.isNotBlank() }

        return snapshot.tracks.asSequence()
            .mapNotNull { track ->
                val title = normalize(track.title)
                val artist = normalize(track.artist)
                val album = normalize(track.album.orEmpty())
                // Joining the three fields lets a token count as a hit whichever field contains
                // it.
                val haystack = "$title $artist $album"
                val tokenHits = tokens.count { it in haystack }
                // Exact and prefix matches rank highest; a single-edit token match is the weakest hit.
                val score = when {
                    title == needle -> 1_000
                    artist == needle -> 950
                    title.startsWith(needle) -> 850
                    needle in title -> 760
                    needle in artist -> 720
                    // Branches are tried in order, so the first match wins; with two tokens both
                    // present the score is 620 + 2 * 10 = 640.
                    tokenHits == tokens.size -> 620 + tokenHits * 10
                    tokens.any { token ->
                        token.length >= 4 && haystack.split(*charArrayOf()).any { token.distanceAtMostOne(it) }
                    } -> 420
                    else -> 0
                }
                if (score == 0) null else track to score
            }
            .sortedWith(compareByDescending<Pair<Track, Int>> { it.second }
                .thenBy { it.first.title.lowercase() })
            .map { it.first }
            .take(limit)
            .toList()
    }

    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("".toRegex(), "")
            .lowercase()
            .replace("".toRegex(), " ")
            .trim()

    // True when the two strings differ by at most one insertion, deletion or substitution.
    private fun String.distanceAtMostOne(other: String): Boolean {
        // A length gap over one already needs at least two edits.
        if (abs(length - other.length) > 1) return false
        var i = 0
        var j = 0
        var edits = 0
        while (i < length && j < other.length) {
            if (this[i] == other[j]) {
                i++
                j++
            } else {
                edits++
                if (edits > 1) return false
                // On a mismatch, skip a character of the longer string, or of both when lengths
                // are equal; song vs sang advances both and counts one edit.
                when {
                    length > other.length -> i++
                    other.length > length -> j++
                    else -> {
                        i++
                        j++
                    }
                }
            }
        }
        // A leftover tail counts as one more edit, so song vs songs gives one.
        if (i < length || j < other.length) edits++
        return edits <= 1
    }
}
