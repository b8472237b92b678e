/*
 * Checks a PlaylistPlan for consistency and returns readable problem messages, where an empty list
 * means nothing was found. Each rule adds its own message independently, so one plan can produce
 * several at once.
 */
package br.com.evsavo.ninaplayer.core.agent

import br.com.evsavo.ninaplayer.core.download.YouTubeUrlPolicy
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.TrackId

object PlaylistPlanValidator {
    /**
     * The known-id sets default to empty, and an empty set turns off the matching existence check
     * instead of rejecting every id.
     */
    fun validate(
        plan: PlaylistPlan,
        knownPlaylistIds: Set<PlaylistId> = emptySet(),
        knownTrackIds: Set<TrackId> = emptySet()
    ): List<String> = buildList {
        if (plan.displayName.isBlank()) add("displayName is blank")
        if (plan.operation != PlaylistOperation.CREATE && plan.targetPlaylistId == null) {
            add("targetPlaylistId is required for ${plan.operation}")
        }
        if (plan.operation == PlaylistOperation.CREATE && plan.targetPlaylistId != null) {
            add("CREATE must not target an existing playlist")
        }
        // For example, target P1 with known ids {P2} is flagged, but with no known ids it passes.
        if (plan.targetPlaylistId != null && knownPlaylistIds.isNotEmpty() && plan.targetPlaylistId !in knownPlaylistIds) {
            add("targetPlaylistId does not exist locally")
        }
        // A null playlistMode is not in this set and is not STATIC, so it triggers neither mode
        // rule.
        if (plan.playlistMode in setOf(PlaylistMode.DYNAMIC, PlaylistMode.HYBRID) && plan.dynamicRule == null) {
            add("${plan.playlistMode} requires dynamicRule")
        }
        if (plan.playlistMode == PlaylistMode.STATIC && plan.dynamicRule != null) {
            add("STATIC must not carry dynamicRule")
        }
        // Only a STATIC CREATE needs tracks, so a CREATE with a null mode and no tracks passes
        // this check.
        if (plan.operation == PlaylistOperation.CREATE && plan.playlistMode == PlaylistMode.STATIC && plan.tracks.isEmpty()) {
            add("STATIC CREATE needs at least one track")
        }
        // Tracks are keyed by trimmed, lowercased artist and title joined with a pipe, so " Adele
        // " with "Hello" and "adele" with "hello" collide. One message lists every duplicated key.
        plan.tracks.groupBy { "${it.artist.trim().lowercase()}|${it.title.trim().lowercase()}" }
            .filterValues { it.size > 1 }
            .keys
            .takeIf { it.isNotEmpty() }
            ?.let { add("duplicate planned tracks: ${it.joinToString()}") }
        plan.tracks.forEachIndexed { index, track ->
            if (track.artist.isBlank() || track.title.isBlank()) add("track[$index] needs artist and title")
            track.localTrackId?.let {
                if (knownTrackIds.isNotEmpty() && it !in knownTrackIds) add("track[$index] references unknown localTrackId")
            }
            // A sourceUrl and a referenceMode must appear together, and each missing half gets its
            // own message.
            track.sourceUrl?.let {
                if (!YouTubeUrlPolicy.isAllowed(it)) add("track[$index] sourceUrl is not an allowed YouTube URL")
                if (track.referenceMode == null) add("track[$index] sourceUrl requires referenceMode")
            }
            if (track.referenceMode != null && track.sourceUrl == null) add("track[$index] referenceMode requires sourceUrl")
        }
    }
}
