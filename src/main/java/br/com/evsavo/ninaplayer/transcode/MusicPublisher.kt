/*
 * Copies a finished MP3 from a private staging file into shared music storage. The target is
 * MediaStore (scoped writes on Android Q and later, a direct file write plus index row before
 * that) or a user-chosen document tree. publish first tries to reuse a URI already recorded on the
 * job, then branches on the destination kind. Each branch first looks for an existing item with
 * the same final name and size; otherwise it writes under a temporary name built from the job's
 * publish token and then renames it to the final name. Every successful result passes through
 * complete, which adds the duration and a SHA-256 of the staging file.
 */
package br.com.evsavo.ninaplayer.transcode

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import br.com.evsavo.ninaplayer.core.transcode.Mp3FileNamePolicy
import br.com.evsavo.ninaplayer.core.transcode.PublishDestinationKind
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJob
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

class MusicPublisher(
    private val context: Context,
) {
    /**
     * The staging file must exist and be non-empty, otherwise require throws
     * IllegalArgumentException before anything is written. The final name comes from the job
     * metadata and is used for every branch.
     */
    fun publish(job: TranscodeJob, stagingFile: File): PublishedMusic {
        require(stagingFile.isFile && stagingFile.length() > 0L) { "Transcoded MP3 is missing" }
        val fileName = Mp3FileNamePolicy.build(job.metadata)
        // A URI left by an earlier run is reused without copying again when it opens and its
        // stated length matches or is unknown. If it cannot be opened or has a different length,
        // the job is published afresh.
        job.publishedUri?.let { retainedUri ->
            validateExisting(android.net.Uri.parse(retainedUri), stagingFile.length())?.let { uri ->
                return complete(
                    PublishedMusic(
                        uri = uri,
                        displayName = fileName,
                        sizeBytes = stagingFile.length(),
                        relativePath = relativePath(job),
                        durationSeconds = null,
                        sha256 = null,
                    ),
                    stagingFile,
                )
            }
        }
        // The when covers both destination kinds, so adding a kind forces this branch and
        // relativePath to be extended.
        val published = when (job.destinationKind) {
            PublishDestinationKind.MEDIASTORE_DEFAULT -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    publishScopedMediaStore(job, stagingFile, fileName)
                } else {
                    publishLegacyMediaStore(job, stagingFile, fileName)
                }
            }
            PublishDestinationKind.SAF_TREE -> publishSaf(job, stagingFile, fileName)
        }
        return complete(published, stagingFile)
    }

    /**
     * Duration is read back from the published URI, but the hash is taken from the staging file,
     * so the staging file must still exist when this runs. The hash is always filled in, while the
     * duration may stay null.
     */
    private fun complete(result: PublishedMusic, staging: File): PublishedMusic =
        result.copy(
            durationSeconds = readDurationSeconds(result.uri),
            sha256 = sha256(staging),
        )

    private fun publishScopedMediaStore(
        job: TranscodeJob,
        staging: File,
        finalName: String,
    ): PublishedMusic {
        val resolver = context.contentResolver
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // An item with the final name, the Music/MP3/ path and the exact staging size counts as
        // already published. This covers a retry after a run that finalized the item but never
        // recorded it on the job.
        findMediaStoreByNameAndSize(collection, finalName, staging.length())?.let { existing ->
            return PublishedMusic(
                uri = existing,
                displayName = finalName,
                sizeBytes = staging.length(),
                relativePath = "Music/MP3/",
                durationSeconds = null,
                sha256 = null,
            )
        }
        // The item is written under a pending temporary name and renamed once the copy succeeds.
        val tempName = ".ninaplayer-${job.publishToken}.mp3"
        // Because the temporary name depends only on the publish token, a retry finds the pending
        // item an earlier attempt left behind and overwrites it instead of inserting a second one.
        val pending = findMediaStoreByName(collection, tempName) ?: run {
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, tempName)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                put(MediaStore.Audio.Media.TITLE, job.metadata.title)
                put(MediaStore.Audio.Media.ARTIST, job.metadata.artist)
                job.metadata.album?.let { put(MediaStore.Audio.Media.ALBUM, it) }
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
                put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/MP3/")
                // IS_PENDING 1 keeps the half-written item hidden from other apps until the update
                // below clears it.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            resolver.insert(collection, values) ?: error("MediaStore refused to create audio item")
        }
        return try {
            // A null output stream is turned into an error inside the try, so the pending item is
            // still deleted.
            resolver.openOutputStream(pending, "w")?.use { output ->
                FileInputStream(staging).use { input -> input.copyTo(output, DEFAULT_BUFFER_SIZE) }
            } ?: error("MediaStore output stream is unavailable")
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, finalName)
                put(MediaStore.Audio.Media.TITLE, job.metadata.title)
                put(MediaStore.Audio.Media.ARTIST, job.metadata.artist)
                job.metadata.album?.let { put(MediaStore.Audio.Media.ALBUM, it) }
                put(MediaStore.Audio.Media.IS_PENDING, 0)
            }
            // The rename to the final name and the clearing of IS_PENDING go in one update.
            // Anything other than exactly one changed row throws, and the catch removes the
            // pending item.
            val updated = resolver.update(pending, values, null, null)
            check(updated == 1) { "MediaStore refused to finalize pending MP3" }
            PublishedMusic(pending, finalName, staging.length(), "Music/MP3/", null, null)
        } catch (error: Throwable) {
            // A failure while deleting is swallowed so that the original error is the one
            // rethrown.
            runCatching { resolver.delete(pending, null, null) }
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun publishLegacyMediaStore(
        job: TranscodeJob,
        staging: File,
        finalName: String,
    ): PublishedMusic {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "MP3",
        )
        // The result of mkdirs is not checked. If the directory is missing, the copy below fails
        // with an exception.
        directory.mkdirs()
        val finalFile = File(directory, finalName)
        // The copy is skipped only when the final file already has the staging length. For
        // example, a 4,000,000-byte file and a 4,100,000-byte staging file lead to a full recopy.
        if (!finalFile.isFile || finalFile.length() != staging.length()) {
            val temp = File(directory, ".ninaplayer-${job.publishToken}.partial.mp3")
            FileInputStream(staging).use { input ->
                FileOutputStream(temp).use { output -> input.copyTo(output, DEFAULT_BUFFER_SIZE) }
            }
            // The old file is removed first so the rename onto the final name does not collide
            // with it.
            if (finalFile.exists()) finalFile.delete()
            check(temp.renameTo(finalFile)) { "Unable to finalize legacy MP3" }
        }
        val resolver = context.contentResolver
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // The index row is found by absolute path. Only when no row exists is a new one inserted,
        // so repeated publishes reuse one row.
        val uri = resolver.query(
            collection,
            arrayOf(MediaStore.Audio.Media._ID),
            "${MediaStore.Audio.Media.DATA} = ?",
            arrayOf(finalFile.absolutePath),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                ContentUris.withAppendedId(collection, cursor.getLong(0))
            } else {
                null
            }
        } ?: run {
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DATA, finalFile.absolutePath)
                put(MediaStore.Audio.Media.DISPLAY_NAME, finalName)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                put(MediaStore.Audio.Media.SIZE, finalFile.length())
                put(MediaStore.Audio.Media.TITLE, job.metadata.title)
                put(MediaStore.Audio.Media.ARTIST, job.metadata.artist)
                job.metadata.album?.let { put(MediaStore.Audio.Media.ALBUM, it) }
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
            }
            resolver.insert(collection, values)
                ?: error("Legacy MediaStore refused to index MP3")
        }
        // The size reported here is taken from the file on disk, not from the staging file.
        return PublishedMusic(uri, finalName, finalFile.length(), "Music/MP3/", null, null)
    }

    // Pending items are left out of a plain query, so the query asks for them too; the item URI
    // is still built on the plain collection.
    @Suppress("DEPRECATION")
    private fun findMediaStoreByName(collection: Uri, displayName: String): Uri? {
        // The id is read from the first matching row only, so with duplicate temporary names the
        // first returned row wins.
        return context.contentResolver.query(
            MediaStore.setIncludePending(collection),
            arrayOf(MediaStore.Audio.Media._ID),
            "${MediaStore.Audio.Media.DISPLAY_NAME} = ?",
            arrayOf(displayName),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                ContentUris.withAppendedId(collection, cursor.getLong(0))
            } else {
                null
            }
        }
    }

    /**
     * This queries the plain collection, so pending items are not found here. Rows with a null
     * SIZE are skipped, and the first row whose size equals expectedSize is returned.
     */
    private fun findMediaStoreByNameAndSize(
        collection: Uri,
        displayName: String,
        expectedSize: Long,
    ): Uri? {
        return context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.SIZE),
            "${MediaStore.Audio.Media.DISPLAY_NAME} = ? AND ${MediaStore.Audio.Media.RELATIVE_PATH} = ?",
            arrayOf(displayName, "Music/MP3/"),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                if (!cursor.isNull(1) && cursor.getLong(1) == expectedSize) {
                    return@use ContentUris.withAppendedId(collection, cursor.getLong(0))
                }
            }
            null
        }
    }

    private fun publishSaf(
        job: TranscodeJob,
        staging: File,
        finalName: String,
    ): PublishedMusic {
        // A SAF job without a tree URI fails here with IllegalArgumentException.
        val treeUri = android.net.Uri.parse(requireNotNull(job.destinationTreeUri))
        val resolver = context.contentResolver
        val rootId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId)
        // An existing child whose size is null or different is not reused, and publishing
        // continues with the temporary-name path.
        findSafChild(treeUri, rootId, finalName)?.let { existing ->
            if (existing.size == staging.length()) {
                return PublishedMusic(existing.uri, finalName, staging.length(), null, null, null)
            }
        }
        val tempName = ".ninaplayer-${job.publishToken}.partial.mp3"
        // A partial document left by an earlier attempt with the same token is reused before a new
        // one is created.
        val pending = findSafChild(treeUri, rootId, tempName)?.uri
            ?: DocumentsContract.createDocument(resolver, rootUri, "audio/mpeg", tempName)
            ?: error("Selected folder refused to create an MP3")
        return try {
            resolver.openOutputStream(pending, "w")?.use { output ->
                FileInputStream(staging).use { input -> input.copyTo(output, DEFAULT_BUFFER_SIZE) }
            } ?: error("Selected folder output stream is unavailable")
            // renameDocument can return a different URI from the one passed in, so the result uses
            // the URI it returns.
            val finalDocument = DocumentsContract.renameDocument(resolver, pending, finalName)
                ?: error("Selected folder does not support finalizing the MP3 name")
            PublishedMusic(finalDocument, finalName, staging.length(), null, null, null)
        } catch (error: Throwable) {
            // The partial document is removed on any failure, including a provider that cannot
            // rename. Errors from the delete itself are ignored.
            runCatching { DocumentsContract.deleteDocument(resolver, pending) }
            throw error
        }
    }

    private fun findSafChild(
        treeUri: android.net.Uri,
        parentId: String,
        displayName: String,
    ): SafDocument? {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        // All direct children of the parent are scanned with an exact display-name comparison.
        // Only that one level is searched, and the first match is returned.
        return context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == displayName) {
                    val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0))
                    return@use SafDocument(uri, if (cursor.isNull(2)) null else cursor.getLong(2))
                }
            }
            null
        }
    }

    // An unknown length (zero or negative) is accepted as a match.
    private fun validateExisting(uri: Uri, expectedSize: Long): Uri? =
        runCatching {
            // The descriptor length is -1 when the provider does not know it, which passes the
            // check. A null descriptor or any thrown error makes the whole result null.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                val statedLength = descriptor.length
                if (statedLength > 0L && statedLength != expectedSize) null else uri
            }
        }.getOrNull()

    /**
     * This is used only when a retained URI is reused; fresh publishes set their own path.
     */
    private fun relativePath(job: TranscodeJob): String? {
        return when (job.destinationKind) {
            PublishDestinationKind.MEDIASTORE_DEFAULT -> "Music/MP3/"
            PublishDestinationKind.SAF_TREE -> null
        }
    }

    /**
     * The duration metadata is in milliseconds and is truncated to whole seconds, so 215,900 ms
     * becomes 215. A missing or non-numeric value, or any error while reading, yields null.
     */
    private fun readDurationSeconds(uri: Uri): Int? =
        runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(context, uri)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()
                        ?.div(1_000L)
                        ?.toInt()
                } finally {
                    // release runs whether or not setDataSource or extractMetadata threw.
                    release()
                }
            }
        }.getOrNull()

    /**
     * The file is streamed in 128 KiB chunks, so memory use does not grow with file size. Each
     * byte becomes two lower-case hex digits, giving 64 characters.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * size is null when the provider leaves the size column empty.
     */
    private data class SafDocument(val uri: Uri, val size: Long?)
}
