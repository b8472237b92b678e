/*
 * Inline class giving playlist identifier strings their own distinct type.
 */
package br.com.evsavo.ninaplayer.core.library

@JvmInline
value class PlaylistId(val value: String)
