/*
 * Fetches catalog profiles for the given track ids from the SQLite catalog repository. The catalog
 * producer calls it on the IO dispatcher.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository

internal fun loadCatalogProfiles(
    catalogRepository: SqliteCatalogRepository,
    ids: List<TrackId>,
): Map<TrackId, CatalogTrackProfile> {
    return catalogRepository.profiles(ids)
}
