/*
 * Lists the four actions the companion can propose.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class CompanionActionType {
    REMOVE_CURRENT_FROM_PLAYLIST,
    DELETE_CURRENT_TRACK,
    FIND_MORE_BY_CURRENT_ARTIST,
    SAVE_CURRENT_FOR_LATER
}
