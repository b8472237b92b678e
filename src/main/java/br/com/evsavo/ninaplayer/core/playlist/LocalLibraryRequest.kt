/*
 * Carries a query, a display name and track IDs, with inventoryOnly off by default.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.library.TrackId

data class LocalLibraryRequest(
    val query: String,
    val displayName: String,
    val trackIds: List<TrackId>,
    val inventoryOnly: Boolean = false,
)
