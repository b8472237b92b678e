/*
 * Keeps the listen-later playlist and its reminder rows in the listen_later_reminder table. save
 * adds a track to the fixed playlist through the music repository, creating the playlist on first
 * use, and then writes a PENDING reminder. markCompleted moves pending reminders to COMPLETED, and
 * pendingCount counts the ones still pending. Each successful write calls
 * LibraryChangeSignal.notify.
 */
package br.com.evsavo.ninaplayer.library

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.TrackId

class SqliteListenLaterRepository(context: Context) {
    private val app = context.applicationContext
    private val helper = NinaLibraryDbHelper.get(app)
    private val music = SqliteMusicRepository(app)

    fun save(
        trackId: TrackId,
        note: String?,
    ): Playlist {
        // require throws IllegalArgumentException before any playlist or reminder write if the
        // track is unknown.
        require(music.findTrack(trackId) != null) { "track ${trackId.value} not found" }
        // If the playlist exists, the track is extended onto it; otherwise the playlist is created
        // with the fixed id and name. The playlist returned by whichever mutation runs is the one
        // referenced by the reminder.
        val playlist =
            music.findPlaylist(ListenLaterContract.PLAYLIST_ID)?.let { existing ->
                music.applyPlaylistMutation(
                    PlaylistMutation.Extend(existing.id, listOf(trackId)),
                )
            } ?: music.applyPlaylistMutation(
                PlaylistMutation.Create(
                    playlistId = ListenLaterContract.PLAYLIST_ID,
                    name = ListenLaterContract.PLAYLIST_NAME,
                    prompt = "Músicas guardadas pela conversa do player",
                    trackIds = listOf(trackId),
                    mode = PlaylistMode.STATIC,
                ),
            )

        val now = System.currentTimeMillis()
        // CONFLICT_REPLACE makes a clashing insert delete the old row first, so saving the same
        // track again resets it to PENDING with fresh timestamps.
        helper.writableDatabase.insertWithOnConflict(
            "listen_later_reminder",
            null,
            ContentValues().apply {
                put("track_id", trackId.value)
                put("playlist_id", playlist.id.value)
                // A note that is blank after trimming is stored as NULL; for example, "  " trims
                // to "" and is saved as null.
                put("note", note?.trim()?.takeIf { it.isNotEmpty() })
                put("state", "PENDING")
                put("created_at_ms", now)
                put("updated_at_ms", now)
                putNull("completed_at_ms")
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        LibraryChangeSignal.notify(app)
        return playlist
    }

    /**
     * COUNT(*) always yields one row; the 0 fallback only covers a cursor that cannot move to it.
     */
    fun pendingCount(): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM listen_later_reminder WHERE state='PENDING'",
            null,
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Only rows still PENDING for this track are changed, so a repeated call returns false.
     */
    fun markCompleted(
        trackId: TrackId,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val updated =
            helper.writableDatabase.update(
                "listen_later_reminder",
                ContentValues().apply {
                    put("state", "COMPLETED")
                    put("updated_at_ms", nowMillis)
                    put("completed_at_ms", nowMillis)
                },
                "track_id=? AND state='PENDING'",
                arrayOf(trackId.value),
            ) > 0
        // The change signal fires only when a row actually changed.
        if (updated) LibraryChangeSignal.notify(app)
        return updated
    }
}
