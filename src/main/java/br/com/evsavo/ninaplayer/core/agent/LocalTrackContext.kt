/*
 * Flattened track record whose semantic tags default to empty and recordingKind to null when no
 * catalog profile supplies them.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LocalTrackContext(
    val id: String,
    val artist: String,
    val title: String,
    val album: String?,
    val durationSeconds: Int?,
    val semanticTags: List<LocalSemanticTagContext> = emptyList(),
    val recordingKind: String? = null,
)
