/*
 * Copies a non-empty staging audio file into shared storage and returns a SharedPublishedAsset
 * describing where it ended up. The target comes from MusicStoragePreferences: either the default
 * Music location through MediaStore, or a folder tree chosen through the Storage Access Framework.
 * On Android Q and later, and for folder trees, the bytes are first written under a hidden
 * temporary name built from the token and then renamed to the final name. If any step fails, the
 * partial entry is deleted and the error is rethrown. Before Q, the file is copied into the public
 * Music directory beside a temporary file, renamed, and then registered with MediaStore.
 */
package br.com.evsavo.ninaplayer.share

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import br.com.evsavo.ninaplayer.storage.MusicStoragePreferences
import java.io.File

class SharedAssetPublisher(
    private val context: Context
) {
    fun publish(
        staging: File,
        displayName: String,
        mimeType: String,
        token: String
    ): SharedPublishedAsset {
        // Staging must be an existing regular file with at least one byte; otherwise require
        // throws IllegalArgumentException before any destination entry is created.
        require(staging.isFile && staging.length() > 0L)
        val name = safeDisplayName(displayName)
        return when (
            val destination = MusicStoragePreferences(context).destination()
        ) {
            // This when has no else branch, so a new Destination kind will not compile until it is
            // handled here.
            MusicStoragePreferences.Destination.DefaultMusicMp3 ->
                publishDefault(staging, name, mimeType, token)
            is MusicStoragePreferences.Destination.SafTree ->
                publishSaf(destination.uri, staging, name, mimeType, token)
        }
    }

    private fun publishDefault(
        staging: File,
        name: String,
        mime: String,
        token: String
    ): SharedPublishedAsset {
        // RELATIVE_PATH and IS_PENDING only exist from API 29, so older devices take the direct
        // file path instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return publishLegacy(staging, name, mime)
        }
        val resolver = context.contentResolver
        val collection =
            MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
        // Written as a pending entry under a temporary name, then renamed and published.
        val temporaryName =
            ".ninaplayer-share-$token.partial"
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, temporaryName)
            put(MediaStore.Audio.Media.MIME_TYPE, mime)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/MP3/")
            // While IS_PENDING is 1, other apps do not see the entry; the update below clears it
            // together with the rename.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        // When insert returns null, publishing stops before any stream is opened, so there is
        // nothing to clean up.
        val uri = resolver.insert(collection, values)
            ?: error("MediaStore refused shared audio")
        return try {
            resolver.openOutputStream(uri).use { output ->
                checkNotNull(output) {
                    "MediaStore output unavailable"
                }
                staging.inputStream().use { it.copyTo(output) }
            }
            val done = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, name)
                put(MediaStore.Audio.Media.IS_PENDING, 0)
            }
            // Exactly one row must change; zero rows becomes an IllegalStateException that the
            // catch handles by deleting the pending entry.
            check(resolver.update(uri, done, null, null) == 1) {
                "MediaStore refused to finalize shared audio"
            }
            // The size is read from the staging file, which matches the copied byte count once
            // copyTo has completed.
            SharedPublishedAsset(uri, name, staging.length(), "Music/MP3/")
        } catch (error: Throwable) {
            // Deletion is best-effort: its own failure is swallowed, so the caller sees the
            // original error.
            runCatching { resolver.delete(uri, null, null) }
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun publishLegacy(
        staging: File,
        name: String,
        mime: String
    ): SharedPublishedAsset {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC
            ),
            ""
        ).apply { mkdirs() }
        // For example, if song.mp3 already exists the result is song (2).mp3, then song (3).mp3,
        // and so on.
        val target = uniqueFile(directory, name)
        val temporary = File(
            directory,
            ".${target.name}.partial"
        )
        staging.inputStream().use { input ->
            temporary.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        // renameTo signals failure by returning false; check turns that into IllegalStateException
        // and leaves the temporary file on disk.
        check(temporary.renameTo(target)) {
            "Unable to finalize shared audio"
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Audio.Media.DATA, target.absolutePath)
                put(MediaStore.Audio.Media.DISPLAY_NAME, target.name)
                put(MediaStore.Audio.Media.MIME_TYPE, mime)
                put(MediaStore.Audio.Media.SIZE, target.length())
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
            }
        ) ?: Uri.fromFile(target)
        return SharedPublishedAsset(
            uri,
            target.name,
            target.length(),
            "Music/MP3/"
        )
    }

    private fun publishSaf(
        tree: Uri,
        staging: File,
        name: String,
        mime: String,
        token: String
    ): SharedPublishedAsset {
        val resolver = context.contentResolver
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        val root =
            DocumentsContract.buildDocumentUriUsingTree(tree, rootId)
        val temporaryUri =
            DocumentsContract.createDocument(
                resolver,
                root,
                mime,
                ".ninaplayer-share-$token.partial"
            ) ?: error("Selected folder refused shared audio")
        return try {
            resolver.openOutputStream(temporaryUri).use { output ->
                checkNotNull(output) {
                    "Selected folder output unavailable"
                }
                staging.inputStream().use { it.copyTo(output) }
            }
            // renameDocument may return a Uri different from temporaryUri, so the returned Uri is
            // the one reported.
            val finalUri = DocumentsContract.renameDocument(
                resolver,
                temporaryUri,
                name
            ) ?: error("Selected folder cannot finalize shared audio")
            // Tree destinations report no relative path.
            SharedPublishedAsset(finalUri, name, staging.length(), null)
        } catch (error: Throwable) {
            runCatching {
                DocumentsContract.deleteDocument(resolver, temporaryUri)
            }
            throw error
        }
    }

    /**
     * The cleaned name is trimmed and cut to 180 characters; a blank result falls back to a fixed
     * default name.
     */
    private fun safeDisplayName(desired: String): String {
        val cleaned = desired
            .replace(Regex(""), " ")
            .trim()
            .take(180)
        return cleaned.ifBlank { "música compartilhada.mp3" }
    }

    private fun uniqueFile(directory: File, desired: String): File {
        val cleaned = safeDisplayName(desired)
        // For example, a.b.mp3 splits into base a.b and extension mp3, while track splits into
        // base track with an empty extension, which gives candidates like track (2).
        val base = cleaned.substringBeforeLast('.', cleaned)
        val extension = cleaned.substringAfterLast('.', "")
        var candidate = File(directory, cleaned)
        var index = 2
        while (candidate.exists()) {
            val nextName = if (extension.isBlank()) {
                "$base ($index)"
            } else {
                "$base ($index).$extension"
            }
            candidate = File(directory, nextName)
            index++
        }
        return candidate
    }
}
