/*
 * Holds one published file's content Uri, display name, byte size, relative path, and optional
 * duration and hash.
 */
package br.com.evsavo.ninaplayer.transcode

import android.net.Uri

data class PublishedMusic(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val relativePath: String?,
    val durationSeconds: Int? = null,
    val sha256: String? = null,
)
