/*
 * Applies one mutation to the current playlist and returns the resulting playlist, with one branch
 * per mutation kind. Create requires that no playlist exists yet. Every other kind requires an
 * existing playlist whose id matches the mutation's playlistId. Most branches finish with
 * normalize, which keeps the first entry for each track and renumbers positions from zero. Create,
 * Reorder and ReplaceTracks instead take positions straight from list indices, and
 * MaterializeDynamic also bumps the materialization generation.
 */
package br.com.evsavo.ninaplayer.core.library

class PlaylistMutator {
    fun apply(existing: Playlist?, mutation: PlaylistMutation): Playlist {
        return when (mutation) {
            is PlaylistMutation.Create -> {
                require(existing == null) { "CREATE must not overwrite an existing playlist" }
                require(mutation.mode == PlaylistMode.STATIC || mutation.dynamicRule != null) {
                    "DYNAMIC/HYBRID playlists require a rule"
                }
                // Tracks in a new DYNAMIC playlist are tagged DYNAMIC_LOCAL, so a later
                // MaterializeDynamic can replace them; STATIC and HYBRID tracks start as PINNED
                // and are kept through it.
                val origin = if (mutation.mode == PlaylistMode.DYNAMIC) {
                    PlaylistEntryOrigin.DYNAMIC_LOCAL
                } else {
                    PlaylistEntryOrigin.PINNED
                }
                Playlist(
                    id = mutation.playlistId,
                    name = mutation.name,
                    originalPrompt = mutation.prompt,
                    entries = mutation.trackIds.distinct().mapIndexed { index, id ->
                        PlaylistEntry(id, index, origin)
                    },
                    mode = mutation.mode,
                    dynamicRule = mutation.dynamicRule,
                )
            }

            is PlaylistMutation.Extend -> {
                requireNotNull(existing) { "EXTEND requires an existing playlist" }
                require(existing.id == mutation.playlistId)
                // Sorting first makes new tracks follow the current last entry even if stored
                // order differs; present also skips tracks repeated within the request, e.g.
                // existing [a,b] plus request [b,c,c] gives [a,b,c].
                val entries = existing.entries.sortedBy { it.position }.toMutableList()
                val present = entries.map { it.trackId }.toMutableSet()
                for (id in mutation.trackIds) {
                    if (present.add(id)) {
                        entries += PlaylistEntry(id, entries.size, PlaylistEntryOrigin.PINNED)
                    }
                }
                existing.copy(entries = entries.normalize())
            }

            is PlaylistMutation.RemoveTracks -> {
                requireNotNull(existing)
                require(existing.id == mutation.playlistId)
                // Ids not in the playlist are ignored and removing every track leaves an empty
                // list; survivors are renumbered, e.g. [a,b,c] minus b gives a at 0 and c at 1.
                existing.copy(
                    entries = existing.entries.filterNot { it.trackId in mutation.trackIds }
                        .normalize(),
                )
            }

            is PlaylistMutation.Reorder -> {
                requireNotNull(existing)
                require(existing.id == mutation.playlistId)
                val entriesByTrack = existing.entries.associateBy { it.trackId }
                // Set equality rejects an ordering that adds or omits a track; each entry keeps
                // its origin and only its position changes.
                require(mutation.orderedTrackIds.toSet() == entriesByTrack.keys) {
                    "REORDER must preserve membership"
                }
                existing.copy(
                    entries = mutation.orderedTrackIds.mapIndexed { index, id ->
                        requireNotNull(entriesByTrack[id]).copy(position = index)
                    },
                )
            }

            is PlaylistMutation.ReplaceTracks -> {
                requireNotNull(existing)
                require(existing.id == mutation.playlistId)
                // All previous entries and their origins are discarded: every requested track
                // becomes PINNED in request order, keeping only the first occurrence of a repeat.
                existing.copy(
                    entries = mutation.trackIds.distinct().mapIndexed { index, id ->
                        PlaylistEntry(id, index, PlaylistEntryOrigin.PINNED)
                    },
                )
            }

            is PlaylistMutation.Refine -> {
                requireNotNull(existing)
                require(existing.id == mutation.playlistId)
                val nextMode = mutation.mode ?: existing.mode
                // An explicit new rule wins, an explicit switch to STATIC clears the rule, and
                // otherwise the old rule is kept. Moving to DYNAMIC or HYBRID without a new rule
                // passes only if the playlist already has one.
                val nextRule = when {
                    mutation.dynamicRule != null -> mutation.dynamicRule
                    mutation.mode == PlaylistMode.STATIC -> null
                    else -> existing.dynamicRule
                }
                require(nextMode == PlaylistMode.STATIC || nextRule != null) {
                    "DYNAMIC/HYBRID playlists require a rule"
                }
                // Null localTrackIds leaves entries untouched; listed tracks not yet present are
                // appended as PINNED, and normalize then renumbers them.
                val entries = mutation.localTrackIds?.let { ids ->
                    existing.entries.toMutableList().also { items ->
                        for (id in ids) {
                            if (items.none { it.trackId == id }) {
                                items += PlaylistEntry(id, items.size, PlaylistEntryOrigin.PINNED)
                            }
                        }
                    }
                } ?: existing.entries
                // A null or blank name keeps the current name, while a null prompt keeps the
                // current prompt.
                existing.copy(
                    name = mutation.name?.takeIf(String::isNotBlank) ?: existing.name,
                    originalPrompt = mutation.prompt ?: existing.originalPrompt,
                    entries = entries.normalize(),
                    mode = nextMode,
                    dynamicRule = nextRule,
                )
            }

            is PlaylistMutation.MaterializeDynamic -> {
                requireNotNull(existing)
                require(existing.id == mutation.playlistId)
                require(existing.mode != PlaylistMode.STATIC) {
                    "STATIC playlists are not dynamically materialized"
                }
                // Entries that survive re-materialization; hybrid playlists also keep remote discoveries.
                val sticky = existing.entries.filter {
                    when (existing.mode) {
                        PlaylistMode.HYBRID -> it.origin == PlaylistEntryOrigin.PINNED ||
                            it.origin == PlaylistEntryOrigin.DISCOVERED_REMOTE
                        else -> it.origin == PlaylistEntryOrigin.PINNED
                    }
                }
                // Only PINNED entries, plus DISCOVERED_REMOTE ones in HYBRID mode, survive;
                // earlier DYNAMIC_LOCAL entries drop unless the new match list includes them
                // again.
                val stickyIds = sticky.map { it.trackId }.toSet()
                // New matches skip sticky and suppressed tracks; their placeholder position 0 is
                // overwritten by normalize with sticky entries first, e.g. sticky [p] and matches
                // [p,x,s] with s suppressed give p at 0 and x at 1.
                val dynamic = mutation.trackIds
                    .distinct()
                    .filterNot { it in stickyIds || it in existing.suppressedTrackIds }
                    .map { PlaylistEntry(it, 0, PlaylistEntryOrigin.DYNAMIC_LOCAL) }
                existing.copy(
                    entries = (sticky + dynamic).normalize(),
                    materializationGeneration = existing.materializationGeneration + 1,
                )
            }
        }
    }

    // Drops duplicate tracks and renumbers positions from zero.
    private fun List<PlaylistEntry>.normalize(): List<PlaylistEntry> =
        distinctBy { it.trackId }
            .mapIndexed { index, entry -> entry.copy(position = index) }
}
