/*
 * Gives candidate ids their own type instead of a bare String.
 */
package br.com.evsavo.ninaplayer.core.library

@JvmInline
value class PlaylistCandidateId(val value: String)
