/*
 * Lists the four app destinations, each with a glyph and a label.
 */
package br.com.evsavo.ninaplayer.ui

enum class NinaDestination(
    val glyph: String,
    val label: String,
) {
    HOME("⌂", "Início"),
    LIBRARY("♫", "Biblioteca"),
    PLAYER("▶", "Tocando"),
    SETTINGS("✦", "Ajustes"),
}
