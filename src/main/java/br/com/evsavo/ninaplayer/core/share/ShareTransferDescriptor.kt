/*
 * Describes one track file transfer and rejects bad fields at construction by throwing
 * IllegalArgumentException.
 */
package br.com.evsavo.ninaplayer.core.share

data class ShareTransferDescriptor(
    val transferId: String,
    val remoteTrackId: String,
    val identityKey: String,
    val displayName: String,
    val mimeType: String,
    val sha256: String,
    val totalBytes: Long,
    val resumeOffset: Long = 0L,
) {
    init {
        require(transferId.isNotBlank())
        // Accepts exactly 64 hex digits in either letter case.
        require(sha256.matches(Regex("[0-9a-fA-F]{64}")))
        require(displayName.length in 1..255)
        require(mimeType.length in 1..120)
        require(totalBytes > 0L)
        // An offset equal to totalBytes passes, as in 500 of 500.
        require(resumeOffset in 0L..totalBytes)
    }
}
