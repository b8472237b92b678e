/*
 * Persists one playback queue and one playback state row in SQLite, and rebuilds them into a
 * DurablePlaybackSession. loadSession reads the state first and then loads the queue that the
 * state's queueId names. replaceQueue, updateCurrentQueue, saveState and clearQueue each do their
 * writes inside one transaction, so a failure leaves earlier rows as they were.
 * removeTrackFromCurrentQueue loads the session, computes a new item list and current item in
 * memory, and then hands the result to replaceQueue or clearQueue. The playback_state row with
 * singleton_id 1 is shared by every method and is the only pointer to the current queue.
 */
package br.com.evsavo.ninaplayer.player

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackAssetId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.player.DurablePlaybackSession
import br.com.evsavo.ninaplayer.core.player.PlaybackQueue
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueItem
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueItemId
import br.com.evsavo.ninaplayer.core.player.PlaybackQueueSourceKind
import br.com.evsavo.ninaplayer.core.player.PlaybackRepository
import br.com.evsavo.ninaplayer.core.player.PlaybackState
import br.com.evsavo.ninaplayer.core.player.RepeatMode
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper

class SqlitePlaybackRepository(context: Context) : PlaybackRepository {
    private val helper = NinaLibraryDbHelper.get(context)

    /**
     * Returns both parts null when no state row exists. A state whose queueId is null, or names a
     * queue row that is not stored, comes back with a null queue and the state kept. The two reads
     * run outside a transaction.
     */
    override fun loadSession(): DurablePlaybackSession {
        val db = helper.readableDatabase
        val state = readState(db) ?: return DurablePlaybackSession(queue = null, state = null)
        val queue = state.queueId?.let { queueId -> readQueue(db, queueId.value) }
        return DurablePlaybackSession(queue = queue, state = state)
    }

    override fun replaceQueue(queue: PlaybackQueue, state: PlaybackState) {
        // This check throws IllegalArgumentException before the transaction starts, so a
        // mismatched pair writes nothing.
        require(state.queueId == queue.id) { "playback state must point at replacement queue" }
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Deletes every queue row, not only the one with this id, so the inserted queue is the
            // only row left in playback_queue.
            db.delete("playback_queue", null, null)
            db.insertOrThrow(
                "playback_queue",
                null,
                ContentValues().apply {
                    put("id", queue.id.value)
                    put("name", queue.name)
                    put("source_kind", queue.sourceKind.name)
                    put("source_playlist_id", queue.sourcePlaylistId?.value)
                    put("created_at_ms", queue.createdAtEpochMillis)
                    put("updated_at_ms", queue.updatedAtEpochMillis)
                }
            )
            // Items are inserted in ascending position order with their positions stored
            // unchanged. If insertOrThrow throws, the transaction is never marked successful, and
            // endTransaction rolls back the delete as well.
            queue.items.sortedBy { it.position }.forEach { item ->
                db.insertQueueItem(queue.id, item)
            }
            // The state is written in the same transaction as the queue, so the queue and the
            // state that points at it are committed together.
            db.writeState(state)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns false and changes nothing when there is no state, the state points at another queue,
     * the queue is not stored, or its source playlist differs. Each refusal marks the transaction
     * successful so that the finally block ends it normally. Reading the state and rewriting the
     * items in one transaction keeps the check and the write consistent.
     */
    fun updateCurrentQueue(queue: PlaybackQueue): Boolean {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val state = readState(db) ?: return false.also { db.setTransactionSuccessful() }
            if (state.queueId != queue.id) return false.also { db.setTransactionSuccessful() }

            val existing = readQueue(db, queue.id.value) ?: return false.also { db.setTransactionSuccessful() }
            if (existing.sourcePlaylistId != queue.sourcePlaylistId) return false.also { db.setTransactionSuccessful() }
            // A list without the state's current item is refused too, as saveState refuses a state
            // naming an item that is not stored.
            if (state.currentItemId != null && queue.items.none { it.id == state.currentItemId }) return false.also { db.setTransactionSuccessful() }

            // created_at_ms is not in these values, so the original creation time stays.
            db.update(
                "playback_queue",
                ContentValues().apply {
                    put("name", queue.name)
                    put("source_kind", queue.sourceKind.name)
                    put("source_playlist_id", queue.sourcePlaylistId?.value)
                    put("updated_at_ms", queue.updatedAtEpochMillis)
                },
                "id=?",
                arrayOf(queue.id.value)
            )
            // All stored items are dropped and the new list is reinserted, so any item missing
            // from the list is removed.
            db.delete("playback_queue_item", "queue_id=?", arrayOf(queue.id.value))
            queue.items.sortedBy { it.position }.forEach { item ->
                db.insertQueueItem(queue.id, item)
            }
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A state that names a missing queue, or an item outside its queue, is dropped without an
     * error. The caller gets no signal that it was skipped.
     */
    override fun saveState(state: PlaybackState) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            if (!state.referencesCurrentQueue(db)) {
                db.setTransactionSuccessful()
                return
            }
            db.writeState(state)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun clearQueue() {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // The state row is removed together with the queue rows, so loadSession then returns
            // both parts null.
            db.delete("playback_state", null, null)
            db.delete("playback_queue", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Example: items A(t1), B(t2), C(t1), D(t3) with C current at index 2. Removing t1 leaves B
     * and D renumbered to positions 0 and 1. C is gone, so index 2 is clamped to lastIndex 1 and D
     * becomes current with positionMs 0. If B had been current, it would stay current and keep its
     * position.
     */
    fun removeTrackFromCurrentQueue(trackId: TrackId): Boolean {
        val durable = loadSession()
        val queue = durable.queue ?: return false
        val removedItems = queue.items.filter { it.trackId == trackId }
        if (removedItems.isEmpty()) return false
        val currentItemId = durable.state?.currentItemId
        // indexOfFirst returns -1 when the current id is null or not found, and the value is
        // clamped to 0.
        val currentIndex = queue.items.indexOfFirst { it.id == currentItemId }.coerceAtLeast(0)
        val remaining = queue.items
            .filterNot { it.trackId == trackId }
            .mapIndexed { index, item -> item.copy(position = index) }
        if (remaining.isEmpty()) {
            clearQueue()
            return true
        }
        // Keep the current item if it survived, otherwise fall back to the item at its old index.
        val nextCurrentId = currentItemId
            ?.takeIf { id -> remaining.any { it.id == id } }
            ?: remaining[currentIndex.coerceAtMost(remaining.lastIndex)].id
        // A single timestamp is used for both the queue's and the state's update time.
        val now = System.currentTimeMillis()
        val nextQueue = queue.copy(items = remaining, updatedAtEpochMillis = now)
        val nextState = (durable.state ?: PlaybackState(
            queueId = queue.id,
            currentItemId = nextCurrentId,
            positionMs = 0,
            playWhenReady = false,
            updatedAtEpochMillis = now
        )).copy(
            queueId = queue.id,
            currentItemId = nextCurrentId,
            positionMs = if (nextCurrentId == currentItemId) durable.state?.positionMs ?: 0 else 0,
            updatedAtEpochMillis = now
        )
        // nextState.queueId is set to queue.id, so the require in replaceQueue passes.
        replaceQueue(nextQueue, nextState)
        return true
    }

    private fun SQLiteDatabase.insertQueueItem(queueId: PlaybackQueueId, item: PlaybackQueueItem) {
        insertOrThrow(
            "playback_queue_item",
            null,
            ContentValues().apply {
                put("queue_id", queueId.value)
                put("item_id", item.id.value)
                put("track_id", item.trackId.value)
                put("asset_id", item.assetId.value)
                put("uri", item.uri)
                put("position", item.position)
                put("title", item.title)
                put("artist", item.artist)
                put("album", item.album)
                put("artwork_uri", item.artworkUri)
                // When durationMs is null the column is left out, so the row takes the column's
                // table default.
                if (item.durationMs != null) put("duration_ms", item.durationMs)
            }
        )
    }

    /**
     * singleton_id is always 1 and CONFLICT_REPLACE is used, so each write replaces the single
     * state row instead of adding one. Booleans are stored as 1 or 0 and the repeat mode by its
     * enum name.
     */
    private fun SQLiteDatabase.writeState(state: PlaybackState) {
        insertWithOnConflict(
            "playback_state",
            null,
            ContentValues().apply {
                put("singleton_id", 1)
                put("queue_id", state.queueId?.value)
                put("current_item_id", state.currentItemId?.value)
                put("position_ms", state.positionMs)
                put("play_when_ready", if (state.playWhenReady) 1 else 0)
                put("repeat_mode", state.repeatMode.name)
                put("shuffle_enabled", if (state.shuffleEnabled) 1 else 0)
                put("updated_at_ms", state.updatedAtEpochMillis)
            },
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun PlaybackState.referencesCurrentQueue(db: SQLiteDatabase): Boolean {
        // A state with no queue is valid only if it also names no current item.
        val stateQueueId = queueId?.value ?: return currentItemId == null
        val queueExists = db.query(
            "playback_queue",
            arrayOf("id"),
            "id=?",
            arrayOf(stateQueueId),
            null,
            null,
            null,
            "1"
        ).use { it.moveToFirst() }
        if (!queueExists) return false
        // With a queue present but no current item, the existence of the queue alone is enough.
        val stateItemId = currentItemId?.value ?: return true
        return db.query(
            "playback_queue_item",
            arrayOf("item_id"),
            "queue_id=? AND item_id=?",
            arrayOf(stateQueueId, stateItemId),
            null,
            null,
            null,
            "1"
        ).use { it.moveToFirst() }
    }

    /**
     * Only the row with singleton_id 1 is read, and it returns null when that row is absent.
     */
    private fun readState(db: SQLiteDatabase): PlaybackState? {
        db.query(
            "playback_state",
            STATE_COLUMNS,
            "singleton_id=1",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.toPlaybackState() else null
        }
    }

    private fun readQueue(db: SQLiteDatabase, queueId: String): PlaybackQueue? {
        db.query(
            "playback_queue",
            QUEUE_COLUMNS,
            "id=?",
            arrayOf(queueId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // valueOf throws IllegalArgumentException if the stored source_kind is not a constant
            // name. Items are loaded by a second query while this cursor is still open.
            return PlaybackQueue(
                id = PlaybackQueueId(cursor.str("id")),
                name = cursor.str("name"),
                sourceKind = PlaybackQueueSourceKind.valueOf(cursor.str("source_kind")),
                sourcePlaylistId = cursor.nullableStr("source_playlist_id")?.let(::PlaylistId),
                items = db.readQueueItems(queueId),
                createdAtEpochMillis = cursor.long("created_at_ms"),
                updatedAtEpochMillis = cursor.long("updated_at_ms")
            )
        }
    }

    /**
     * The query sorts by the position column, so items come back in ascending position order
     * whatever their insertion order was.
     */
    private fun SQLiteDatabase.readQueueItems(queueId: String): List<PlaybackQueueItem> {
        query(
            "playback_queue_item",
            QUEUE_ITEM_COLUMNS,
            "queue_id=?",
            arrayOf(queueId),
            null,
            null,
            "position"
        ).use { cursor ->
            val items = mutableListOf<PlaybackQueueItem>()
            while (cursor.moveToNext()) {
                items.add(
                    PlaybackQueueItem(
                        id = PlaybackQueueItemId(cursor.str("item_id")),
                        trackId = TrackId(cursor.str("track_id")),
                        assetId = TrackAssetId(cursor.str("asset_id")),
                        uri = cursor.str("uri"),
                        title = cursor.str("title"),
                        artist = cursor.str("artist"),
                        album = cursor.nullableStr("album"),
                        artworkUri = cursor.nullableStr("artwork_uri"),
                        durationMs = cursor.nullableLong("duration_ms"),
                        position = cursor.int("position")
                    )
                )
            }
            return items
        }
    }

    /**
     * Any nonzero value reads as true, which matches the 1 and 0 that writeState stores.
     */
    private fun Cursor.toPlaybackState(): PlaybackState =
        PlaybackState(
            queueId = nullableStr("queue_id")?.let(::PlaybackQueueId),
            currentItemId = nullableStr("current_item_id")?.let(::PlaybackQueueItemId),
            positionMs = long("position_ms"),
            playWhenReady = int("play_when_ready") != 0,
            repeatMode = RepeatMode.valueOf(str("repeat_mode")),
            shuffleEnabled = int("shuffle_enabled") != 0,
            updatedAtEpochMillis = long("updated_at_ms")
        )

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the name is not in the query's
     * projection.
     */
    private fun Cursor.str(name: String): String = getString(getColumnIndexOrThrow(name))
    private fun Cursor.int(name: String): Int = getInt(getColumnIndexOrThrow(name))
    private fun Cursor.long(name: String): Long = getLong(getColumnIndexOrThrow(name))
    private fun Cursor.nullableStr(name: String): String? = getColumnIndexOrThrow(name).let { index ->
        if (isNull(index)) null else getString(index)
    }

    private fun Cursor.nullableLong(name: String): Long? = getColumnIndexOrThrow(name).let { index ->
        if (isNull(index)) null else getLong(index)
    }

    /**
     * These arrays are the query projections. Every column name read through the cursor helpers
     * must appear in the matching array, or the lookup throws.
     */
    private companion object {
        private val QUEUE_COLUMNS = arrayOf(
            "id",
            "name",
            "source_kind",
            "source_playlist_id",
            "created_at_ms",
            "updated_at_ms"
        )
        private val QUEUE_ITEM_COLUMNS = arrayOf(
            "item_id",
            "track_id",
            "asset_id",
            "uri",
            "position",
            "title",
            "artist",
            "album",
            "artwork_uri",
            "duration_ms"
        )
        private val STATE_COLUMNS = arrayOf(
            "queue_id",
            "current_item_id",
            "position_ms",
            "play_when_ready",
            "repeat_mode",
            "shuffle_enabled",
            "updated_at_ms"
        )
    }
}
