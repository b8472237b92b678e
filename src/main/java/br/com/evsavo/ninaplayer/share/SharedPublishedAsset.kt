/*
 * Describes a published audio file: its Uri, final name, size in bytes, and optional relative
 * path.
 */
package br.com.evsavo.ninaplayer.share

import android.net.Uri

data class SharedPublishedAsset(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val relativePath: String?
)
