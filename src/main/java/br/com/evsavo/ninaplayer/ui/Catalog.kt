/*
 * Loads catalog profiles for every track in the current library snapshot into a Compose produced
 * state, running the repository lookup on the IO dispatcher.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Map<TrackId, CatalogTrackProfile>>.catalog(
    libraryState: State<LibrarySnapshot?>,
    catalogRepository: SqliteCatalogRepository,
) {
    // The snapshot is read once, when this runs, so later library changes need another run.
    val snapshot = libraryState.value
    // A null snapshot becomes an empty id list instead of skipping the load.
    val ids = snapshot?.tracks.orEmpty().map { it.id }
    value = withContext(Dispatchers.IO) { loadCatalogProfiles(catalogRepository, ids) }
}
