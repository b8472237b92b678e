/*
 * Records in private shared preferences whether onboarding has finished; completed() reports false
 * until complete() has run.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.Context

class OnboardingStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("ninaplayer-onboarding", Context.MODE_PRIVATE)

    fun completed(): Boolean =
        prefs.getBoolean(KEY_COMPLETED, false)

    /**
     * Writes the completion flag together with the current PRESENTATION_VERSION in one edit,
     * committed asynchronously by apply().
     */
    fun complete() {
        prefs.edit()
            .putBoolean(KEY_COMPLETED, true)
            .putInt(KEY_PRESENTATION_VERSION, PRESENTATION_VERSION)
            .apply()
    }

    @Suppress("unused")
    fun reset() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_COMPLETED = "completed"
        private const val KEY_PRESENTATION_VERSION = "presentation_version"

        const val PRESENTATION_VERSION = 1
    }
}
