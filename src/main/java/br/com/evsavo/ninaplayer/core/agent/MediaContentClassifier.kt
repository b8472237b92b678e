/*
 * Classifies a media candidate by testing its normalized title and description against term lists
 * in a fixed priority order, then falls back to track-like chapters and duration. The first rule
 * that matches returns the kind, a confidence and the collection handling, along with the reasons
 * gathered so far. Stream terms are tested before mix terms, so "lofi hip hop radio" becomes
 * RECORDED_STREAM, not CONTINUOUS_MIX. The object keeps no mutable state between calls.
 */
package br.com.evsavo.ninaplayer.core.agent

import java.text.Normalizer
import java.util.Locale

object MediaContentClassifier {
  private val mixTerms = listOf(
    "mix", "dj set", "mixtape", "compilation", "coletanea", "coletânea",
    "playlist", "lofi hip hop", "lo-fi hip hop", "study beats", "chill beats",
  )
  private val albumTerms = listOf("full album", "album completo", "complete album")
  private val liveSetTerms = listOf("live set", "concert", "show completo", "full concert")
  private val streamTerms = listOf("radio", "stream", "24/7", "24x7")
  private val spokenTerms = listOf("podcast", "interview", "entrevista", "audiobook", "audio book", "palestra")

  fun classify(candidate: MediaCandidateDescriptor): MediaContentClassification {
    val haystack = normalize("${candidate.title} ${candidate.description.orEmpty()}")
    val duration = candidate.durationSeconds
    val reasons = mutableListOf<String>()
    val trackChapterCount = candidate.chapters.count { chapterLooksLikeTrack(it.title) }
    // Gives the share of chapters with track-like titles: 3 of 4 gives 0.75, which clears the 0.7
    // bar that every branch pairs with a count of at least 3.
    val chapterRatio = if (candidate.chapters.isEmpty()) 0.0 else trackChapterCount.toDouble() / candidate.chapters.size

    // Copies reasons at the moment of return and clamps confidence, so every branch builds its
    // result the same way.
    fun result(kind: MediaContentKind, confidence: Int, handling: CollectionHandling): MediaContentClassification =
      MediaContentClassification(kind, confidence.coerceIn(0, 100), handling, reasons.toList())

    // Checked first, so a "podcast playlist" stays a single spoken item instead of becoming a mix.
    if (containsAny(haystack, spokenTerms)) {
      reasons += "title/description suggests spoken content"
      return result(MediaContentKind.SPOKEN_AUDIO, 92, CollectionHandling.KEEP_AS_ONE)
    }

    if (containsAny(haystack, albumTerms)) {
      reasons += "explicit full-album wording"
      if (trackChapterCount >= 3 && chapterRatio >= .7) reasons += "track-like chapters are available"
      // With 3 track-like chapters out of 6, the confidence is 98, but the ratio of 0.5 keeps the
      // handling at ASK_USER.
      return result(
        MediaContentKind.FULL_ALBUM,
        if (trackChapterCount >= 3) 98 else 94,
        if (trackChapterCount >= 3 && chapterRatio >= .7) CollectionHandling.SPLIT_WHEN_CHAPTERS_RELIABLE else CollectionHandling.ASK_USER,
      )
    }

    if (containsAny(haystack, liveSetTerms)) {
      reasons += "title/description suggests a live set or concert"
      return result(MediaContentKind.LIVE_SET, 92, CollectionHandling.KEEP_AS_ONE)
    }

    // The live flag alone is enough, even when no stream words appear.
    if (candidate.isLive || containsAny(haystack, streamTerms)) {
      reasons += if (candidate.isLive) "source is marked live" else "title/description suggests a recorded stream/radio source"
      return result(MediaContentKind.RECORDED_STREAM, 88, CollectionHandling.KEEP_AS_ONE)
    }

    if (containsAny(haystack, mixTerms)) {
      reasons += "title/description suggests a mix or compilation"
      if (duration != null && duration >= 30 * 60) reasons += "long duration supports collection interpretation"
      if (trackChapterCount >= 3 && chapterRatio >= .7) reasons += "track-like chapters are available"
      // Confidence reaches 95 from 3600 seconds. Reliable chapters lead to ASK_USER here, never to
      // SPLIT_WHEN_CHAPTERS_RELIABLE.
      return result(
        MediaContentKind.CONTINUOUS_MIX,
        90 + if (duration != null && duration >= 60 * 60) 5 else 0,
        if (trackChapterCount >= 3 && chapterRatio >= .7) CollectionHandling.ASK_USER else CollectionHandling.KEEP_AS_ONE,
      )
    }

    if (trackChapterCount >= 3 && chapterRatio >= .7) {
      reasons += "multiple reliable track-like chapters"
      return result(MediaContentKind.COLLECTION, 91, CollectionHandling.SPLIT_WHEN_CHAPTERS_RELIABLE)
    }

    // A duration of 2700 seconds or more, with no stronger signal, gives a low-confidence
    // collection.
    if (duration != null && duration >= 45 * 60) {
      reasons += "duration above 45 minutes is a weak collection signal"
      return result(MediaContentKind.COLLECTION, 58, CollectionHandling.ASK_USER)
    }

    // The range is inclusive, 30 to 900 seconds. A 1200-second item matches neither this rule nor
    // the previous one, so it ends as UNKNOWN.
    if (duration != null && duration in 30..(15 * 60)) {
      reasons += "duration is typical for an individual music track"
      return result(MediaContentKind.INDIVIDUAL_TRACK, 82, CollectionHandling.KEEP_AS_ONE)
    }

    reasons += "metadata is insufficient for a confident classification"
    return result(MediaContentKind.UNKNOWN, 35, CollectionHandling.ASK_USER)
  }

  /**
   * Matches whole words of normalized terms, so "coletânea" equals "coletanea", while "mix" does not
   * match "remix" nor "radio" "Radiohead".
   */
  private fun containsAny(haystack: String, terms: List<String>): Boolean =
    terms.any { Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(normalize(it)) + "(?![\\p{L}\\p{N}])").containsMatchIn(haystack) }

  // Generic labels such as "intro" or "part 2" don't count as track titles.
  private fun chapterLooksLikeTrack(title: String): Boolean {
    val value = normalize(title)
    if (value.isBlank()) return false
    // Rejects "part 2", "intro" and "parte3". "intro theme" passes, because the pattern must match
    // the whole title.
    if (value.matches(Regex("^(intro|outro|chapter|capitulo|capítulo|part|parte) ?\\d*$"))) return false
    return value.length >= 3
  }

  // Strips diacritics, lowercases and collapses whitespace.
  private fun normalize(value: String): String {
    // NFD separates each accent into a combining mark so the next replace can drop it, and
    // Locale.ROOT avoids locale-specific lowercasing.
    return Normalizer.normalize(value, Normalizer.Form.NFD)
      .replace(Regex("\\p{M}+"), "")
      .lowercase(Locale.ROOT)
      .replace(Regex("\\s+"), " ")
      .trim()
  }
}
