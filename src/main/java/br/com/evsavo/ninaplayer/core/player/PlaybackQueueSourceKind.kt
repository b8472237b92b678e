/*
 * Closed set of six values tagging where a playback queue comes from.
 */
package br.com.evsavo.ninaplayer.core.player

enum class PlaybackQueueSourceKind {
    CURRENT_PLAYLIST,
    PREVIOUS_PLAYLIST,
    DEVICE_LIBRARY,
    FOLDER,
    TAG_VIEW,
    AD_HOC,
}
