/*
 * Immutable playlist record; changing it means calling copy, which returns a new instance and
 * leaves this one as it was.
 */
package br.com.evsavo.ninaplayer.core.library

/**
 * Only id and name are required; the defaults give an empty static playlist with no rule, no
 * timestamps, no suppressed tracks, and generation zero.
 */
data class Playlist(
  val id: PlaylistId,
  val name: String,
  val originalPrompt: String? = null,
  val entries: List<PlaylistEntry> = emptyList(),
  val createdAtEpochMillis: Long? = null,
  val updatedAtEpochMillis: Long? = null,
  val mode: PlaylistMode = PlaylistMode.STATIC,
  val dynamicRule: DynamicPlaylistRule? = null,
  val materializationGeneration: Int = 0,
  val suppressedTrackIds: Set<TrackId> = emptySet(),
)
