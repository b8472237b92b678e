package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareRole
import br.com.evsavo.ninaplayer.core.share.ShareSessionState
import br.com.evsavo.ninaplayer.core.share.ShareTransport

/**
 * A row of share_session; times are epoch milliseconds.
 */
internal data class PersistedShareSession(
    val id: String,
    val role: ShareRole,
    val state: ShareSessionState,
    val remoteAlias: String?,
    val transport: ShareTransport?,
    val expiresAtMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val lastError: String?,
)
