/*
 * Classifies what a resolved candidate represents, defaulting to UNKNOWN.
 */
package br.com.evsavo.ninaplayer.core.download

enum class ResolvedMediaKind { VIDEO, PLAYLIST, SEARCH_RESULT, UNKNOWN }
