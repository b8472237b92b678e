/*
 * Reports scan progress. totalAssets may be null when the total is unknown.
 */
package br.com.evsavo.ninaplayer.core.library

data class LibraryScanProgress(
    val processedAssets: Int,
    val totalAssets: Int? = null
)
