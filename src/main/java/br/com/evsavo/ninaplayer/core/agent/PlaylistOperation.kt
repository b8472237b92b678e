/*
 * Names each kind of playlist change a PlaylistIntent can request, such as creating, extending,
 * reordering or replacing tracks.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class PlaylistOperation { CREATE, EXTEND, REMOVE_TRACKS, REORDER, REFINE, REPLACE_TRACKS }
