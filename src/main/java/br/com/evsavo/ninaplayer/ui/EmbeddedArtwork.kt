/*
 * Extracts the picture embedded in an audio file's metadata and decodes it into a Compose
 * ImageBitmap, returning null when there is no picture or any step fails.
 */
package br.com.evsavo.ninaplayer.ui

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun loadEmbeddedArtwork(sourceUri: String, context: Context): ImageBitmap? {
    return try {
        val retriever = MediaMetadataRetriever()
        try {
            val uri = Uri.parse(sourceUri)
            // Content and android.resource URIs must be opened through the context's content
            // resolver; any other string goes unchanged to the path-based setDataSource.
            if (uri.scheme == ContentResolver.SCHEME_CONTENT ||
                uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE
            ) {
                retriever.setDataSource(context, uri)
            } else {
                retriever.setDataSource(sourceUri)
            }
            val picture = retriever.embeddedPicture
            if (picture != null) {
                val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.size)
                bitmap?.asImageBitmap()
            } else {
                null
            }
        } finally {
            // Running this in finally releases the retriever even when setDataSource or decoding
            // throws.
            retriever.release()
        }
    } catch (_: Throwable) {
        null
    }
}
