/*
 * Sets a produceState value once to the usage snapshot, loading it on the IO dispatcher so the
 * repository work stays off the main thread.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import br.com.evsavo.ninaplayer.agent.SqliteLlmUsageRepository
import br.com.evsavo.ninaplayer.core.agent.LlmUsageSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<LlmUsageSnapshot>.produceLlmUsage(
    llmUsageRepository: SqliteLlmUsageRepository
) {
    value = withContext(Dispatchers.IO) {
        loadLlmUsage(llmUsageRepository)
    }
}
