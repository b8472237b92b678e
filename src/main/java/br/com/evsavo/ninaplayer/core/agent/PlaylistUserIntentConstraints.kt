/*
 * Derives fixed limits from a Portuguese user request using regexes and phrase matching. It then
 * checks a PlaylistPlan against them. The from function builds the constraints, and planProblems
 * checks only the track count.
 */
package br.com.evsavo.ninaplayer.core.agent

import java.text.Normalizer

/** Prescrição determinística extraída do pedido do usuário para validar o plano. */
data class PlaylistUserIntentConstraints(
    val exactTrackCount: Int? = null,
    val requestedName: String? = null,
    val localOnly: Boolean = false,
    val replaceExistingMembership: Boolean = false
) {
    fun planProblems(plan: PlaylistPlan): List<String> = buildList {
        exactTrackCount?.let { expected ->
            if (plan.tracks.size != expected) {
                add("o pedido exige $expected faixas, mas o plano trouxe ${plan.tracks.size}")
            }
        }
    }

    companion object {
        /**
         * Matches a verb such as coloque or "playlist com", then one to three digits, then músicas
         * or faixas. Group 1 holds the count.
         */
        private val exactCountPattern = Regex(
            """(?:coloque|bote|use|tenha|deixe(?:\s+a\s+playlist)?\s+com|playlist\s+com)\s+(\d{1,3})\s+(?:m[uú]sicas?|faixas?)""",
            RegexOption.IGNORE_CASE
        )
        /**
         * Lazily captures the new name up to a following " e coloque"-style clause, a comma,
         * period or semicolon, or the end of the text.
         */
        private val renamePattern = Regex(
            """renomei(?:e|ar)\s+(?:a\s+playlist\s+)?(?:para|como)\s+(.+?)(?=\s+e\s+(?:coloque|bote|use|tenha|deixe|adicione|remova|troque)|[,.;]|$)""",
            RegexOption.IGNORE_CASE
        )

        fun from(userText: String): PlaylistUserIntentConstraints {
            val normalized = normalize(userText)
            // Runs on the raw text, which is why the pattern allows ú. A count of 0 becomes 1.
            val exactCount = exactCountPattern.find(userText)
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?.coerceIn(1, 500)
            val requestedName = renamePattern.find(userText)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            // These phrases are unaccented and lowercase, so they match the normalized text, where
            // "Só do aparelho" becomes "so do aparelho".
            val localOnly = listOf(
                "sem buscar na internet",
                "sem buscar fora",
                "somente do aparelho",
                "so do aparelho",
                "ja estao no aparelho",
                "que estao no aparelho",
                "apenas locais",
                "somente locais"
            ).any(normalized::contains)
            // Set only when an exact count was found and one of the placing verbs appears as a
            // whole word.
            val replace = exactCount != null &&
                Regex("""\b(coloque|bote|use|tenha|deixe)\b""").containsMatchIn(normalized)
            return PlaylistUserIntentConstraints(
                exactTrackCount = exactCount,
                requestedName = requestedName,
                localOnly = localOnly,
                replaceExistingMembership = replace
            )
        }

        /**
         * NFD splits accented letters, the marks are dropped, and whitespace runs collapse to
         * single spaces.
         */
        private fun normalize(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
                .replace(Regex("\\s+"), " ")
                .trim()
    }
}
