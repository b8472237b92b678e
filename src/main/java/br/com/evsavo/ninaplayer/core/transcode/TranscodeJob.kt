/*
 * Immutable record of one transcode job linked to a download job, holding source, publish target,
 * output profile, state and outcome; init throws IllegalArgumentException on inconsistent values,
 * including on each copy().
 */
package br.com.evsavo.ninaplayer.core.transcode

import br.com.evsavo.ninaplayer.core.download.DownloadJobId

data class TranscodeJob(
    val id: TranscodeJobId,
    val downloadJobId: DownloadJobId,
    val sourcePath: String,
    val publishToken: String,
    val metadata: TranscodeTrackMetadata,
    val destinationKind: PublishDestinationKind,
    val destinationTreeUri: String? = null,
    val profile: Mp3OutputProfile = Mp3OutputProfile(),
    val state: TranscodeJobState = TranscodeJobState.QUEUED,
    val stagingOutputPath: String? = null,
    val publishedUri: String? = null,
    val publishedBytes: Long? = null,
    val lastError: String? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
) {
    init {
        require(sourcePath.isNotBlank())
        // Token must be 8 to 96 letters, digits, underscores or hyphens; a 7-character token
        // throws.
        require(publishToken.matches(Regex("[A-Za-z0-9_-]{8,96}")))
        // Only SAF_TREE needs a non-blank tree URI.
        require(
            destinationKind != PublishDestinationKind.SAF_TREE ||
                !destinationTreeUri.isNullOrBlank(),
        )
        require(publishedBytes == null || publishedBytes >= 0)
        require(updatedAtMillis >= createdAtMillis)
    }
}
