/*
 * Fixed set of choices for handling a media candidate, from accepting one track to skipping
 * non-music.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class MediaCandidateDecision {
    ACCEPT_SINGLE_TRACK,
    KEEP_COLLECTION,
    SPLIT_INTO_TRACKS,
    SEARCH_INDIVIDUAL_ALTERNATIVE,
    ASK_USER,
    SKIP_NON_MUSIC,
}
