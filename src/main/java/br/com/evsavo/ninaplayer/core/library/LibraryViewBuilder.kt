/*
 * Builds the device library view from a snapshot: tracks that have an asset are grouped by
 * normalized folder path, by artist and by album, and each grouping is sorted by lowercased name.
 */
package br.com.evsavo.ninaplayer.core.library

import java.util.Locale

object LibraryViewBuilder {

    fun device(snapshot: LibrarySnapshot): DeviceLibraryView {
        // A track counts as on the device only when some asset references its id, so a track with
        // no asset lands in no group.
        val deviceTrackIds = snapshot.assets.map { it.trackId }.toSet()
        val devicesTracks = snapshot.tracks.filter { it.id in deviceTrackIds }
        val byId = devicesTracks.associateBy { it.id }

        // Assets in one folder that point at the same track collapse to one id; two assets for
        // track 7 under Music/Rock give [7].
        val folders = snapshot.assets
            .filter { it.trackId in deviceTrackIds }
            .groupBy { displayFolderPath(it.relativePath) }
            .map { (path, assets) ->
                FolderGroup(path, assets.map { it.trackId }.distinct())
            }
            .sortedBy { it.path.lowercase(Locale.ROOT) }

        val artists = devicesTracks
            .groupBy { it.artist.ifBlank { "Artista desconhecido" } }
            .map { (artist, tracks) -> TagGroup(artist, tracks.map { it.id }) }
            .sortedBy { it.value.lowercase(Locale.ROOT) }

        val albums = devicesTracks
            .groupBy { it.album?.takeIf(String::isNotBlank) ?: "Álbum desconhecido" }
            .map { (album, tracks) -> TagGroup(album, tracks.map { it.id }) }
            .sortedBy { it.value.lowercase(Locale.ROOT) }

        // Folder ids without a matching track are dropped, and a folder left empty is removed, so
        // each remaining id resolves in byId.
        return DeviceLibraryView(
            folders = folders.map { folder ->
                folder.copy(trackIds = folder.trackIds.filter(byId::containsKey))
            }.filter { it.trackIds.isNotEmpty() },
            artists = artists,
            albums = albums
        )
    }

    // Normalizes separators and strips the primary storage prefix from a relative path.
    internal fun displayFolderPath(raw: String?): String =
        raw.orEmpty()
            .replace('\\', '/')
            .trim()
            .trim(*charArrayOf())
            .removePrefix("storage/emulated/0/")
            .removePrefix("emulated/0/")
            .trim(*charArrayOf())
            .ifBlank { "Outras músicas" }
}
