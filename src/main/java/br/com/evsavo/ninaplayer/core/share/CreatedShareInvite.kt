/*
 * Pairs a share invite with the ephemeral identity created alongside it.
 */
package br.com.evsavo.ninaplayer.core.share

data class CreatedShareInvite(
    val invite: ShareInvite,
    val identity: ShareEphemeralIdentity,
)
