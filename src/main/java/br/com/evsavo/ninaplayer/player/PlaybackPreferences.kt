/*
 * Keeps two on/off settings and per-track skip counts in a private SharedPreferences file, and
 * uses those counts to rank library tracks for suggestions. recordSkip and recommendations share
 * the same "skip:" key format, so each track's skips feed its later score.
 */
package br.com.evsavo.ninaplayer.player

import android.content.Context
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.TrackId
import java.text.Normalizer
import java.util.Locale

class PlaybackPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("ninaplayer-playback-preferences", Context.MODE_PRIVATE)

    fun openLastOnLaunch(): Boolean = preferences.getBoolean("open_last_on_launch", true)

    fun setOpenLastOnLaunch(enabled: Boolean) {
        preferences.edit().putBoolean("open_last_on_launch", enabled).apply()
    }

    fun radioEnabled(): Boolean = preferences.getBoolean("radio_enabled", false)

    fun setRadioEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("radio_enabled", enabled).apply()
    }

    fun recordSkip(trackId: String?) {
        if (trackId.isNullOrBlank()) return
        val key = "skip:${trackId.take(160)}"
        // The count stops at 50, so the largest skip penalty in recommendations is 50 * 24 = 1200.
        preferences.edit().putInt(key, minOf(50, preferences.getInt(key, 0) + 1)).apply()
    }

    fun recommendations(
        snapshot: LibrarySnapshot,
        currentTrackId: String?,
        currentArtist: String?,
        limit: Int = 12,
    ): List<TrackId> {
        val playable = snapshot.assets.mapTo(HashSet()) { it.trackId }
        val artistKey = normalize(currentArtist.orEmpty())
        return snapshot.tracks
            .asSequence()
            .filter { it.id in playable && it.id.value != currentTrackId }
            .map { track ->
                val artistScore = if (artistKey.isNotBlank() && normalize(track.artist) == artistKey) 100 else 0
                // This key must be built exactly as in recordSkip, with the same prefix and the
                // same 160-character cut, or the skip counts are never found.
                val trackKey = "skip:${track.id.value.take(160)}"
                val skipPenalty = preferences.getInt(trackKey, 0) * 24
                // mod, unlike %, never gives a negative result, so this is always in 0..36 and the
                // same for a given id on every call. Example score: matching artist 100, variety
                // 10, two skips 48, giving 62.
                val stableVariety = (track.id.value.hashCode().mod(37))
                track to (artistScore + stableVariety - skipPenalty)
            }
            .sortedByDescending { it.second }
            .map { it.first.id }
            .distinct()
            .take(limit)
            .toList()
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and \p{M} removes those
     * marks, so "Beyoncé " and "beyonce" compare equal.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .trim()
}
