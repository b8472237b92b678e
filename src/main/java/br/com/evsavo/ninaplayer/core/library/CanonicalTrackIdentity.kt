/*
 * Builds a comparable track identity from artist, title and optional duration, folding case,
 * accents, punctuation and whitespace so that differing tags of one recording share a stableKey.
 */
package br.com.evsavo.ninaplayer.core.library

import java.text.Normalizer
import java.util.Locale

/**
 * Canonical identity combines normalized metadata with a duration bucket rounded to 5 seconds.
 */
data class CanonicalTrackIdentity(
    val normalizedArtist: String,
    val normalizedTitle: String,
    val durationBucketSeconds: Int?
) {
    /**
     * Fields are joined with a pipe; a null bucket is dropped, so the key becomes just
     * artist|title.
     */
    val stableKey: String = listOfNotNull(normalizedArtist, normalizedTitle, durationBucketSeconds?.toString())
        .joinToString(separator = "|")

    companion object {
        fun fromMetadata(artist: String, title: String, durationSeconds: Int?): CanonicalTrackIdentity {
            // Adding 2 before integer division rounds to the nearest multiple of 5: 182 gives 180
            // and 183 gives 185.
            val bucket = durationSeconds?.let { ((it + 2) / 5) * 5 }
            return CanonicalTrackIdentity(
                normalizedArtist = normalize(artist),
                normalizedTitle = normalize(title),
                durationBucketSeconds = bucket
            )
        }

        private fun normalize(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "") // Remove diacritics
                .lowercase(Locale.ROOT)
                .replace(Regex("\\s+"), " ")
                .replace(Regex("[^\\p{L}\\p{N} ]"), "")
                .trim()
    }
}
