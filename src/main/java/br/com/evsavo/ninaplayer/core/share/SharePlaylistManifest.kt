/*
 * Names a remote playlist and lists its track ids in order.
 */
package br.com.evsavo.ninaplayer.core.share

data class SharePlaylistManifest(
    val remotePlaylistId: String,
    val name: String,
    val orderedRemoteTrackIds: List<String>,
)
