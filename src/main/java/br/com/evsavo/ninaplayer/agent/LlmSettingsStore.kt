/*
 * Persists the chosen LLM provider, model policy, overrides and web-research flag in a private
 * SharedPreferences file, and rebuilds the selection on load. Anything never saved falls back to a
 * built-in default or to null.
 */
package br.com.evsavo.ninaplayer.agent

import android.content.Context
import br.com.evsavo.ninaplayer.core.agent.BuiltInLlmProviders
import br.com.evsavo.ninaplayer.core.agent.LlmSelection

/** The chosen LLM provider and its options; the key itself lives in [LlmApiKeyVault]. */
class LlmSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ninaplayer_llm", Context.MODE_PRIVATE)

    /**
     * A missing provider or policy falls back to the built-in defaults, missing overrides load as
     * null, and web research defaults to allowed.
     */
    fun load(): LlmSelection = LlmSelection(
        providerId = prefs.getString(KEY_PROVIDER, null) ?: BuiltInLlmProviders.defaultProviderId,
        modelPolicy = prefs.getString(KEY_POLICY, null) ?: BuiltInLlmProviders.defaultModelPolicy,
        modelOverride = prefs.getString(KEY_MODEL, null),
        baseUrlOverride = prefs.getString(KEY_BASE_URL, null),
        allowWebResearch = prefs.getBoolean(KEY_WEB, true),
    )

    fun save(selection: LlmSelection) {
        // putString with a null override removes its key, so a cleared override loads back as
        // null. apply updates memory at once and writes to disk in the background, so an immediate
        // load already sees the new selection.
        prefs.edit()
            .putString(KEY_PROVIDER, selection.providerId)
            .putString(KEY_POLICY, selection.modelPolicy)
            .putString(KEY_MODEL, selection.modelOverride)
            .putString(KEY_BASE_URL, selection.baseUrlOverride)
            .putBoolean(KEY_WEB, selection.allowWebResearch)
            .apply()
    }

    private companion object {
        const val KEY_PROVIDER = "provider_id"
        const val KEY_POLICY = "model_policy"
        const val KEY_MODEL = "model_override"
        const val KEY_BASE_URL = "base_url_override"
        const val KEY_WEB = "allow_web_research"
    }
}
