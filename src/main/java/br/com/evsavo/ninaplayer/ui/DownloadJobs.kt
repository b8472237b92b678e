/*
 * Publishes the result of listAll from the download repository as the produceState value.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import br.com.evsavo.ninaplayer.core.download.DownloadJob
import br.com.evsavo.ninaplayer.download.SqliteDownloadRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<DownloadJob>>.loadDownloadJobs(
    downloadRepository: SqliteDownloadRepository,
) {
    // If listAll throws, value keeps its previous contents and the exception propagates to the
    // producer coroutine.
    value = withContext(Dispatchers.IO) {
        downloadRepository.listAll()
    }
}
