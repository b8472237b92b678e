/*
 * Playlist record with string ids; fromSnapshot fills trackIds sorted by entry position.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LocalPlaylistContext(
    val id: String,
    val name: String,
    val trackIds: List<String>,
    val originalPrompt: String?,
)
