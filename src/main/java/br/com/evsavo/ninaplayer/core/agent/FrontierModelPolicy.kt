/*
 * Picks the model name: the trimmed override if it is not empty, else the profile's frontier
 * model.
 */
package br.com.evsavo.ninaplayer.core.agent

object FrontierModelPolicy {
    fun resolve(
        profile: LlmProviderProfile,
        selection: LlmSelection,
    ): String? = selection.modelOverride?.trim()?.takeIf { it.isNotEmpty() } ?: profile.frontierModel
}
