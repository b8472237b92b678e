/*
 * Library view modes, each pairing a constant with its display label.
 */
package br.com.evsavo.ninaplayer.ui

enum class LibraryMode(val label: String) { TRACKS("Músicas"), PLAYLISTS("Playlists"), FOLDERS("Pastas"), ARTISTS("Artistas"), TAGS("Descobrir"), DOWNLOADS("Chegando") }
