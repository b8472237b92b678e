/*
 * Enumerates the three playlist modes: static, dynamic and hybrid.
 */
package br.com.evsavo.ninaplayer.core.library

enum class PlaylistMode {
    STATIC,
    DYNAMIC,
    HYBRID,
}
