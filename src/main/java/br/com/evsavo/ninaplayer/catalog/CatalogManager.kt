/*
 * Gives callers one entry point to the SQLite catalog store: reads pass straight through, while
 * corrections and re-enrichment requests also notify the app or start background work.
 */
package br.com.evsavo.ninaplayer.catalog

import android.content.Context

import br.com.evsavo.ninaplayer.core.catalog.CatalogCorrection
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository

class CatalogManager(context: Context) {
    private val app = context.applicationContext
    private val repository = SqliteCatalogRepository(app)

    fun profile(trackId: TrackId) = repository.profile(trackId)

    /**
     * The change signal fires only after the repository accepts the correction, so a failing apply
     * throws before anyone is notified.
     */
    fun correct(correction: CatalogCorrection): CatalogTrackProfile {
        val accepted = repository.applyCorrection(correction, System.currentTimeMillis())
        LibraryChangeSignal.notify(app)
        return accepted
    }

    fun reEnrich(trackId: TrackId, allowWebResearch: Boolean = true) {
        repository.enqueue(trackId, allowWebResearch = allowWebResearch, nowMillis = System.currentTimeMillis())
        CatalogScheduler.kick(app)
    }
}
