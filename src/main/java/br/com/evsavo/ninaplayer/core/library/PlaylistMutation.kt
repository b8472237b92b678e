/*
 * Models playlist edits as a closed set of immutable value types, each naming its target by
 * playlistId, so a when over PlaylistMutation can be exhaustive.
 */
package br.com.evsavo.ninaplayer.core.library

sealed interface PlaylistMutation {
    /**
     * Unless given, mode is STATIC and dynamicRule is null.
     */
    data class Create(
        val playlistId: PlaylistId,
        val name: String,
        val prompt: String?,
        val trackIds: List<TrackId>,
        val mode: PlaylistMode = PlaylistMode.STATIC,
        val dynamicRule: DynamicPlaylistRule? = null,
    ) : PlaylistMutation

    data class ReplaceTracks(
        val playlistId: PlaylistId,
        val trackIds: List<TrackId>,
    ) : PlaylistMutation

    data class Extend(
        val playlistId: PlaylistId,
        val trackIds: List<TrackId>,
    ) : PlaylistMutation

    data class Reorder(
        val playlistId: PlaylistId,
        val orderedTrackIds: List<TrackId>,
    ) : PlaylistMutation

    /**
     * Takes a Set, so duplicate ids collapse, unlike the List-based variants.
     */
    data class RemoveTracks(
        val playlistId: PlaylistId,
        val trackIds: Set<TrackId>,
    ) : PlaylistMutation

    /**
     * Every field except playlistId is nullable and defaults to null, so a caller can set any
     * subset.
     */
    data class Refine(
        val playlistId: PlaylistId,
        val name: String? = null,
        val prompt: String? = null,
        val mode: PlaylistMode? = null,
        val dynamicRule: DynamicPlaylistRule? = null,
        val localTrackIds: List<TrackId>? = null,
    ) : PlaylistMutation

    data class MaterializeDynamic(
        val playlistId: PlaylistId,
        val trackIds: List<TrackId>,
    ) : PlaylistMutation
}
