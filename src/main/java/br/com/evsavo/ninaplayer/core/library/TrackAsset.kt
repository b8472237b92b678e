/*
 * Holds one file behind a track, linked through trackId; metadata fields default to null and
 * source defaults to IMPORTED.
 */
package br.com.evsavo.ninaplayer.core.library

data class TrackAsset(
    val id: TrackAssetId,
    val trackId: TrackId,
    val uri: String,
    val displayName: String? = null,
    val relativePath: String? = null,
    val mimeType: String? = null,
    val sizeBytes: Long? = null,
    val modifiedEpochSeconds: Long? = null,
    val sha256: String? = null,
    val codec: String? = null,
    val bitrateKbps: Int? = null,
    val source: AssetSourceKind = AssetSourceKind.IMPORTED,
)
