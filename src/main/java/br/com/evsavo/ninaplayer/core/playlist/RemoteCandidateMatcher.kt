/*
 * Picks the single remote media candidate that best matches a requested artist and title, or null
 * when none qualifies. choose first keeps only candidates that the content policy accepts as
 * single tracks, plus unclassified items lasting 30 to 900 seconds. Each remaining candidate gets
 * a score from title-token overlap and artist agreement, minus a penalty for unrequested rendition
 * markers. normalize underpins every token and name comparison.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.agent.ContentResolutionPolicy
import br.com.evsavo.ninaplayer.core.agent.MediaCandidateDecision
import br.com.evsavo.ninaplayer.core.agent.MediaContentKind
import br.com.evsavo.ninaplayer.core.agent.MediaContentClassifier
import br.com.evsavo.ninaplayer.core.agent.PlaylistContentPreference
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaCandidate
import java.text.Normalizer
import java.util.Locale

object RemoteCandidateMatcher {
    /**
     * Removed from candidate titles before the title comparison, so suffixes such as "official
     * video" don't dilute the overlap.
     */
    private val noiseTokens = setOf(
        "official", "video", "audio", "lyrics", "lyric", "hd", "4k", "hq",
        "remaster", "remastered", "version"
    )
    /**
     * Each distinct marker found in the candidate's title or names but absent from the request
     * costs 0.14, capped at two markers (0.28).
     */
    private val renditionTokens = setOf(
        "cover", "karaoke", "tribute", "revival", "live", "session", "concert",
        "instrumental", "remix", "parody"
    )

    /**
     * Ties on score go to the lexicographically smallest webpageUrl, so the pick is deterministic;
     * a null duration counts as 0 and fails the 30..900 window.
     */
    fun choose(
        desiredArtist: String,
        desiredTitle: String,
        results: List<ResolvedMediaCandidate>,
        minimumScore: Double = 0.62
    ): RemoteResolutionChoice? = results
        .asSequence()
        .filter { resolved ->
            val classification = MediaContentClassifier.classify(resolved.asContentDescriptor())
            // Accepted single tracks, or unclassified items with a song-like duration.
            ContentResolutionPolicy.decide(
                PlaylistContentPreference.PREFER_INDIVIDUAL_TRACKS,
                classification
            ) == MediaCandidateDecision.ACCEPT_SINGLE_TRACK ||
                (classification.kind == MediaContentKind.UNKNOWN &&
                    (resolved.durationSeconds ?: 0) in 30..900)
        }
        .map { RemoteResolutionChoice(it, score(desiredArtist, desiredTitle, it)) }
        .filter { it.score >= minimumScore }
        .sortedWith(compareByDescending<RemoteResolutionChoice> { it.score }.thenBy { it.candidate.webpageUrl })
        .firstOrNull()

    private fun score(desiredArtist: String, desiredTitle: String, candidate: ResolvedMediaCandidate): Double {
        val desiredTitleTokens = tokens(desiredTitle)
        val desiredArtistTokens = tokens(desiredArtist)
        // Artist tokens are removed so an "Artist - Song" title compares on the song words alone.
        val candidateTitleTokens = tokens(candidate.title) - noiseTokens - desiredArtistTokens
        // Purely numeric tokens are left out of the title comparison.
        val numericTokens = candidateTitleTokens.filter { it.all(Char::isDigit) }.toSet()
        val comparableTitleTokens = candidateTitleTokens - numericTokens
        val titleScore = jaccard(desiredTitleTokens, comparableTitleTokens)
        val normalizedArtist = normalize(desiredArtist)
        // The title is included, so an artist name inside the title can reach the exact or
        // substring tiers.
        val channelOrArtist = listOfNotNull(candidate.artist, candidate.uploader, candidate.title)
            .map(::normalize)
        val artistScore = when {
            normalizedArtist.isBlank() -> 0.5
            channelOrArtist.any { it == normalizedArtist } -> 1.0
            channelOrArtist.any { it == "$normalizedArtist topic" } -> 0.98
            channelOrArtist.any { it.contains(normalizedArtist) || normalizedArtist.contains(it) } -> 0.68
            else -> 0.0
        }
        // Penalize rendition markers (cover, live, remix, ...) that were not part of the request.
        val renditionPenalty = ((candidateTitleTokens + channelOrArtist.flatMap(::tokens)) -
            (desiredTitleTokens + desiredArtistTokens))
            .intersect(renditionTokens)
            .size
            .coerceAtMost(2) * 0.14
        // Example: a title Jaccard of 1.0 with an exact artist gives 0.72 + 0.28 = 1.0, and one
        // rendition marker lowers it to 0.86; a Jaccard of 2/3 with no artist match gives 0.48,
        // under the default 0.62.
        return (0.72 * titleScore + 0.28 * artistScore - renditionPenalty).coerceIn(0.0, 1.0)
    }

    /**
     * Returns shared tokens over combined tokens, and 0 when either side is empty.
     */
    private fun jaccard(left: Set<String>, right: Set<String>): Double =
        if (left.isEmpty() || right.isEmpty()) 0.0 else left.intersect(right).size.toDouble() /
            left.union(right).size.toDouble()

    /**
     * Single-character tokens are dropped.
     */
    private fun tokens(value: String): Set<String> = normalize(value)
        .split(' ')
        .filter { it.length >= 2 }
        .toSet()

    /**
     * NFD decomposition followed by removal of combining marks strips accents, so "é" becomes "e";
     * punctuation turns into spaces and runs of whitespace collapse.
     */
    private fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N} ]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}
