/*
 * Creates up to three starter playlists from tracks that have at least one asset, once there are
 * at least eight such tracks. One list favours the six most common artists, one matches romantic
 * keywords and one matches energetic keywords, with fallbacks when nothing matches. Names that
 * already exist, compared case-insensitively, are skipped, and one change signal fires only if
 * something was created.
 */
package br.com.evsavo.ninaplayer.playlist

import android.content.Context
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import java.text.Normalizer

/** Suggests local Nina-style starter playlists once there are enough playable tracks. */
class NinaPlaylistSeeder(context: Context) {
    private val app = context.applicationContext
    private val music = SqliteMusicRepository(app)

    fun seedIfUseful(): Int {
        val snapshot = music.snapshot()
        // A track is playable when any asset references its id, so every track scans the full
        // asset list.
        val playableTracks = snapshot.tracks.filter { track -> snapshot.assets.any { it.trackId == track.id } }
        if (playableTracks.size < 8) return 0
        val existingNames = snapshot.playlists.map { it.name.lowercase() }.toSet()
        // Artists are grouped after accents and case are stripped, so "Coração" and "coracao"
        // count as one artist.
        val topArtists = playableTracks.groupingBy { normalize(it.artist) }.eachCount()
            .entries.sortedByDescending { it.value }.take(6).map { it.key }
        // Top-artist tracks come first, then a repeatable order by id hash, where a hash of -3
        // maps to 9997.
        val calmFirst = playableTracks.sortedWith(compareByDescending<Track> { topArtists.contains(normalize(it.artist)) }.thenBy { stable(it) }).take(24)
        val romantic = playableTracks.filter { track ->
            val text = normalize("${track.title} ${track.album.orEmpty()} ${track.genre.orEmpty()}")
            romanticWords.any { text.contains(it) }
        }.ifEmpty { calmFirst.drop(3) }.take(22)
        val energy = playableTracks.filter { track -> energyWords.any { normalize("${track.title} ${track.genre.orEmpty()}").contains(it) } }
            .ifEmpty { playableTracks.sortedByDescending { stable(it) } }.take(22)
        val suggestions = listOf(
            "Cantinho confortável" to calmFirst,
            "Românticas da Nina" to romantic,
            "Energia boa, sem gritaria" to energy,
        )
        var created = 0
        suggestions.forEach { (name, tracks) ->
            if (name.lowercase() in existingNames || tracks.isEmpty()) return@forEach
            val id = LibraryIds.playlist()
            music.applyPlaylistMutation(PlaylistMutation.Create(
                id,
                name,
                "Sugestão local da Nina; só cresce quando a usuária pedir.",
                tracks.map { it.id },
                PlaylistMode.HYBRID,
                DynamicPlaylistRule(targetTrackCount = tracks.size.coerceAtLeast(12)),
            ))
            created += 1
        }
        if (created > 0) LibraryChangeSignal.notify(app)
        return created
    }

    private fun stable(track: Track): Int = Math.floorMod(track.id.hashCode(), 10_000)
    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * those marks before lowercasing.
     */
    private fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()

    private companion object {
        val romanticWords = listOf("amor", "love", "heart", "coracao", "romance", "saudade", "kiss", "beijo", "linda", "beautiful")
        val energyWords = listOf("rock", "dance", "festa", "party", "power", "energia", "funk", "disco", "happy", "alegr")
    }
}
