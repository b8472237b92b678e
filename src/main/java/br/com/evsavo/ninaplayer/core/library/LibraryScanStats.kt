/*
 * Counts reported by a library scan; inaccessible and total counts default to zero when omitted.
 */
package br.com.evsavo.ninaplayer.core.library

data class LibraryScanStats(
    val observedAssets: Int,
    val newTracks: Int,
    val newAssets: Int,
    val duplicateAssets: Int,
    val inaccessibleItems: Int = 0,
    val totalTracks: Int = 0,
    val totalAssets: Int = 0,
)
