/*
 * Stores the chosen music output location in a private preferences file. A saved tree URI string
 * means a SAF tree; if no string is saved, the default MP3 folder is used.
 */
package br.com.evsavo.ninaplayer.storage

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class MusicStoragePreferences(context: Context) {
    sealed interface Destination {
        data object DefaultMusicMp3 : Destination
        data class SafTree(val uri: Uri) : Destination
    }

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "music-storage",
        Context.MODE_PRIVATE
    )

    /**
     * Only KEY_TREE is read. It is null until setSafTree runs, and again after useDefault removes
     * it; in both cases DefaultMusicMp3 is returned.
     */
    fun destination(): Destination {
        val raw = prefs.getString(KEY_TREE, null)
        return if (raw == null) {
            Destination.DefaultMusicMp3
        } else {
            Destination.SafTree(Uri.parse(raw))
        }
    }

    fun setSafTree(uri: Uri) {
        prefs.edit().putString(KEY_TREE, uri.toString()).apply()
    }

    fun useDefault() {
        prefs.edit().remove(KEY_TREE).apply()
    }

    companion object {
        const val DEFAULT_RELATIVE_PATH = "Music/MP3/"
        private const val KEY_TREE = "saf_tree_uri"
    }
}
