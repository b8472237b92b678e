/*
 * Tasks a model can be invoked for; each invocation names exactly one.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class LlmScenario {
    PLAYLIST_PLANNER,
    MUSIC_COMPANION,
    CATALOG_ENRICHMENT,
    FAILURE_DIAGNOSTICS,
}
