/*
 * Keeps a short list of prompt suggestions in private shared preferences, where suggestions reads
 * and normalizes the stored set and remember merges new values into it.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.Context
import android.content.SharedPreferences

class NinaPromptMemory(context: Context) {
    private val preferences = context.getSharedPreferences("ninaplayer-mood", Context.MODE_PRIVATE)

    fun suggestions(): List<String> = preferences.getStringSet(KEY_SUGGESTIONS, emptySet())
        .orEmpty()
        .map { it.trim().take(MAX_LENGTH) }
        .filter { it.length in MIN_LENGTH..MAX_LENGTH }

    /**
     * New values follow the stored ones, so past 24 items the stored entries drop first: 20 stored
     * plus 10 new distinct values leave 24.
     */
    fun remember(values: List<String>) {
        val merged = (suggestions() + values)
            .map { it.trim().take(MAX_LENGTH) }
            .filter { it.length in MIN_LENGTH..MAX_LENGTH }
            .distinct()
            .takeLast(MAX_ITEMS)
        preferences.edit().putStringSet(KEY_SUGGESTIONS, merged.toSet()).apply()
    }

    private companion object {
        const val KEY_SUGGESTIONS = "suggestions"
        const val MAX_ITEMS = 24
        const val MIN_LENGTH = 8
        const val MAX_LENGTH = 90
    }
}
