/*
 * Names the tools the agent can use, from searches to playlist edits.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class AgentTool {
    WEB_SEARCH,
    YOUTUBE_SEARCH,
    YOUTUBE_INSPECT_URL,
    LOCAL_LIBRARY_SEARCH,
    PLAYLIST_INSPECT,
    PLAYLIST_MUTATE,
    NOW_PLAYING_CONTEXT,
    LYRICS_LOOKUP,
    MUSIC_COMPANION_RESEARCH
}
