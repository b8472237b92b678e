/*
 * Lists the three origins a PlaylistEntry can record, defaulting to PINNED.
 */
package br.com.evsavo.ninaplayer.core.library

enum class PlaylistEntryOrigin {
    PINNED,
    DYNAMIC_LOCAL,
    DISCOVERED_REMOTE
}
