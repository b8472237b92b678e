/*
 * Refreshes non-static playlists that carry a rule. It reads one library snapshot, fetches catalog
 * profiles for every track and passes both to the materializer. Any mutation it returns is written
 * back, then a library change is signalled.
 */
package br.com.evsavo.ninaplayer.playlist

import android.content.Context
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.playlist.DynamicPlaylistMaterializer
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository

/** Coordena materialização explícita de playlists dinâmicas locais. */
class DynamicPlaylistManager(context: Context) {
    private val app = context.applicationContext
    private val music = SqliteMusicRepository(app)
    private val catalog = SqliteCatalogRepository(app)

    /**
     * Returns null only when the id is absent from the snapshot; otherwise returns the stored or
     * updated playlist.
     */
    fun refresh(playlistId: PlaylistId): Playlist? {
        val snapshot = music.snapshot()
        val playlist = snapshot.playlists.firstOrNull { it.id == playlistId } ?: return null
        if (playlist.mode == PlaylistMode.STATIC || playlist.dynamicRule == null) return playlist
        val profiles = catalog.profiles(snapshot.tracks.map { it.id })
        // A null mutation means there is nothing to apply, so the stored playlist comes back with
        // no write or signal.
        val mutation = DynamicPlaylistMaterializer.materialize(playlist, snapshot, profiles) ?: return playlist
        return music.applyPlaylistMutation(mutation).also { LibraryChangeSignal.notify(app) }
    }

    fun refreshAll(): Int {
        val dynamic = music.snapshot().playlists.filter { it.mode != PlaylistMode.STATIC && it.dynamicRule != null }
        dynamic.map { it.id }.forEach { refresh(it) }
        // Each refresh re-reads its own snapshot, and the count is of candidate playlists, whether
        // or not any changed.
        return dynamic.size
    }
}
