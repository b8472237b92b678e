/*
 * Holds one share transfer as an immutable snapshot of its identity, expected size and hash,
 * progress, file locations and state, starting OFFERED with no bytes moved.
 */
package br.com.evsavo.ninaplayer.core.share

import br.com.evsavo.ninaplayer.core.library.TrackId

/**
 * Changes are made with copy, which gives a new snapshot.
 */
data class ShareTransferJob(
    val id: ShareTransferId,
    val sessionId: String,
    val direction: ShareTransferDirection,
    val remoteTrackId: String,
    val identityKey: String,
    val displayName: String,
    val mimeType: String,
    val sha256: String,
    val totalBytes: Long,
    val transferredBytes: Long = 0L,
    val stagingPath: String? = null,
    val publishedUri: String? = null,
    val localTrackId: TrackId? = null,
    val state: ShareTransferState = ShareTransferState.OFFERED,
    val lastError: String? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
