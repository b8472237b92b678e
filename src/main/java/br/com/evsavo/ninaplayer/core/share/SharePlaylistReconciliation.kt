/*
 * Pairs a remote playlist with per-track resolutions and splits them into counts by whether each
 * needs transfer.
 */
package br.com.evsavo.ninaplayer.core.share

data class SharePlaylistReconciliation(
    val remotePlaylist: SharePlaylistManifest,
    val resolutions: List<ShareTrackResolution>,
) {
    val missingCount: Int
        get() = resolutions.count(ShareTrackResolution::needsTransfer)
    val alreadyLocalCount: Int
        get() = resolutions.count { !it.needsTransfer }
}
