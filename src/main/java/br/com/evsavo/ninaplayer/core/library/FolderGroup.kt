/*
 * Pairs a folder path with the identifiers of the tracks it holds.
 */
package br.com.evsavo.ninaplayer.core.library

data class FolderGroup(
    val path: String,
    val trackIds: List<TrackId>
)
