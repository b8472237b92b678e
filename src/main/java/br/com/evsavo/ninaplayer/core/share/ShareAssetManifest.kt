/*
 * Optional metadata for a shared track's file; every field may be null.
 */
package br.com.evsavo.ninaplayer.core.share

data class ShareAssetManifest(
    val mimeType: String?,
    val displayName: String?,
    val sha256: String?,
    val byteLength: Long?,
)
