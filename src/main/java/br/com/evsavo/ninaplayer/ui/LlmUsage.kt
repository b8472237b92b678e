/*
 * Returns the repository's usage snapshot on the caller's dispatcher, with no produceState
 * receiver or IO switch.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.agent.SqliteLlmUsageRepository
import br.com.evsavo.ninaplayer.core.agent.LlmUsageSnapshot

internal suspend fun loadLlmUsage(
    llmUsageRepository: SqliteLlmUsageRepository,
): LlmUsageSnapshot =
    llmUsageRepository.snapshot()
