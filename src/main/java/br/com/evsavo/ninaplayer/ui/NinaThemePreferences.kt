/*
 * Stores the selected accent as its id string in private shared preferences and reads it back
 * through NinaAccent.fromId, which receives null until an accent has been saved.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.Context

internal class NinaThemePreferences(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun accent(): NinaAccent =
        NinaAccent.fromId(preferences.getString(KEY_ACCENT, null))

    fun setAccent(accent: NinaAccent) {
        preferences.edit().putString(KEY_ACCENT, accent.id).apply()
    }

    private companion object {
        const val FILE_NAME = "ninaplayer_theme"
        const val KEY_ACCENT = "accent"
    }
}
