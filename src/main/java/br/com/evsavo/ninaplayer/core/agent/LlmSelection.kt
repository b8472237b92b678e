/*
 * Picks the provider for a request; with no overrides it uses the "frontier" policy and allows web
 * research.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LlmSelection(
    val providerId: String,
    val modelPolicy: String = "frontier",
    val modelOverride: String? = null,
    val baseUrlOverride: String? = null,
    val allowWebResearch: Boolean = true,
)
