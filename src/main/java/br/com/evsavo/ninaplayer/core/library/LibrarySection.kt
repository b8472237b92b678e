/*
 * Fixed set of three library sections as enum constants.
 */
package br.com.evsavo.ninaplayer.core.library

enum class LibrarySection {
    CURRENT_PLAYLIST,
    NINAPLAYER_PLAYLISTS,
    DEVICE,
}
