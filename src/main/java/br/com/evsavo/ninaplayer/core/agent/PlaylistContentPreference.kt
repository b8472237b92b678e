/*
 * Choices for whether a playlist favours single tracks, permits collections, or prefers continuous
 * collections; PlaylistIntent defaults to PREFER_INDIVIDUAL_TRACKS.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class PlaylistContentPreference {
    PREFER_INDIVIDUAL_TRACKS,
    ALLOW_COLLECTIONS,
    PREFER_CONTINUOUS_COLLECTIONS,
}
