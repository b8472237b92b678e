/*
 * Matches the user's text against request patterns, scores playable tracks and builds a
 * LocalLibraryRequest. The first pattern whose regex matches the whole text supplies the query
 * from group 1. The query is normalized, then rejected if it is too short or generic. Otherwise it
 * is scored against each track that has an asset. Ranked, deduplicated and capped ids go into the
 * request with a display label. When nothing matches, inventory-only patterns still return an
 * empty request, while the others return null.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Track
import java.text.Normalizer
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Resolve pedidos contra musicas ja indexadas no aparelho.
 *
 * O alvo e decidido usando o catálogo local e só são aceitas tracks com asset compatível.
 */
object LocalLibraryRequestResolver {

    /** Resolve o texto bruto do usuario contra a biblioteca local. */
    fun resolve(
        userText: String,
        snapshot: LibrarySnapshot,
        maxTracks: Int = 300,
    ): LocalLibraryRequest? {
        // Patterns are tried in list order, so the first match wins and decides inventoryOnly.
        val (pattern, match) = requestPatterns.firstNotNullOfOrNull { pattern ->
            pattern.regex.matchEntire(userText)?.let { pattern to it }
        } ?: return null
        val rawQuery = match.groupValues.getOrNull(1)?.trim()?.trim(*charArrayOf()) ?: return null
        if (rawQuery.isBlank()) return null

        val normalizedQuery = normalize(rawQuery)
        // Queries shorter than two characters, or generic ones such as "musicas", yield null
        // instead of matching the whole library.
        if (normalizedQuery.length < 2 || normalizedQuery in genericQueries) return null

        // Only tracks whose id appears among the snapshot assets can be returned.
        val playableIds = snapshot.assets.mapTo(hashSetOf()) { it.trackId }
        // Results are ordered by score, then by normalized artist, then by normalized title, so a
        // 100 comes before a 95. distinctBy keeps the highest-ranked copy of each id before
        // take(maxTracks) applies.
        val matches = snapshot.tracks.asSequence()
            .filter { it.id in playableIds }
            .mapNotNull { track -> track.score(normalizedQuery)?.let { it to track } }
            .sortedWith(
                compareByDescending<Pair<Int, Track>> { it.first }
                    .thenBy { normalize(it.second.artist) }
                    .thenBy { normalize(it.second.title) }
            )
            .map { it.second }
            .distinctBy { it.id }
            .take(maxTracks)
            .toList()

        if (matches.isEmpty()) {
            // An inventory question with no hits still gets an answer, with the raw query as its
            // label and no tracks.
            return if (pattern.inventoryOnly) {
                LocalLibraryRequest(
                    rawQuery,
                    rawQuery,
                    emptyList(),
                    true,
                )
            } else {
                null
            }
        }

        // The label uses an artist's original spelling only when exactly one distinct normalized
        // artist contains the query. Zero or several such artists fall back to title-casing the
        // raw query.
        val artistMatch = matches
            .map { it.artist }
            .filter { artist -> normalize(artist).contains(normalizedQuery) }
            .distinctBy { normalize(it) }
            .singleOrNull()
        val target = artistMatch ?: rawQuery.split(Regex("")).joinToString(" ") { token ->
            token.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) }
        }

        return LocalLibraryRequest(
            rawQuery,
            "$target no aparelho",
            matches.map { it.id },
            pattern.inventoryOnly,
        )
    }

    /**
     * The first rule that applies wins: artist before title before album before genre, and an
     * exact match before a substring. For example, "rock" as both title and genre scores 90. The
     * value 45 needs every token of two or more characters to appear somewhere in the joined
     * fields. Null drops the track.
     */
    private fun Track.score(query: String): Int? {
        val artistNormalized = normalize(artist)
        val titleNormalized = normalize(title)
        val albumNormalized = normalize(album.orEmpty())
        val genreNormalized = normalize(genre.orEmpty())
        val haystack = listOf(artistNormalized, titleNormalized, albumNormalized, genreNormalized)
            .joinToString(" ")
        val tokens = query.split(*charArrayOf()).filter { it.length >= 2 }

        return when {
            artistNormalized == query -> 100
            query in artistNormalized -> 95
            titleNormalized == query -> 90
            query in titleNormalized -> 85
            albumNormalized == query -> 75
            query in albumNormalized -> 70
            genreNormalized == query -> 65
            query in genreNormalized -> 60
            tokens.isNotEmpty() && tokens.all { token -> token in haystack } -> 45
            else -> null
        }
    }

    /**
     * Queries and track fields pass through the same steps, so they are compared in one form.
     * Locale.ROOT keeps lowercasing independent of the device locale.
     */
    internal fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()

    private data class RequestPattern(
        val regex: Regex,
        val inventoryOnly: Boolean,
    )

    /**
     * For a play verb, optional articles, "musica(s)" and "do/da/dos/das" are skipped. The query
     * is then captured lazily, and trailing punctuation is dropped. For example, "Toca as músicas
     * do Chico!" captures "Chico".
     */
    private val requestPatterns = listOf(
        RequestPattern(
            Regex(
                "^\\s*(?:toca|toque|coloca|coloque|quero\\s+ouvir)\\s+(?:as?\\s+)?" +
                    "(?:m[uú]sicas?\\s+)?(?:d[oa]s?\\s+)?(.+?)\\s*[?!.]*\\s*$",
                RegexOption.IGNORE_CASE,
            ),
            inventoryOnly = false,
        ),
        RequestPattern(
            Regex(
                "",
                RegexOption.IGNORE_CASE,
            ),
            inventoryOnly = true,
        ),
        RequestPattern(
            Regex(
                "^\\s*(?:procura|procure|busca|busque)\\s+(?:por\\s+)?(.+?)\\s*[?!.]*\\s*$",
                RegexOption.IGNORE_CASE,
            ),
            inventoryOnly = true,
        ),
    )

    /**
     * These are compared with the normalized query, so the entries are written in lowercase.
     */
    private val genericQueries = setOf(
        "musica",
        "musicas",
        "algo",
        "qualquer coisa",
        "minha biblioteca",
    )
}
