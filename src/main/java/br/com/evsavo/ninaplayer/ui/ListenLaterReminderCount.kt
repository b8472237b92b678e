/*
 * Publishes the pending listen-later count as an Int produceState value.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import br.com.evsavo.ninaplayer.library.SqliteListenLaterRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Int>.loadListenLaterReminderCount(
    listenLaterRepository: SqliteListenLaterRepository,
) {
    // pendingCount runs on Dispatchers.IO, and value is assigned only if it returns without
    // throwing.
    value = withContext(Dispatchers.IO) {
        listenLaterRepository.pendingCount()
    }
}
