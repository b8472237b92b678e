/*
 * Remote track description; ShareReconciler matches it locally by asset SHA-256 or identityKey,
 * never by remoteTrackId.
 */
package br.com.evsavo.ninaplayer.core.share

data class ShareTrackManifest(
    val remoteTrackId: String,
    val identityKey: String,
    val artist: String,
    val title: String,
    val album: String? = null,
    val durationSeconds: Int? = null,
    val asset: ShareAssetManifest? = null
)
