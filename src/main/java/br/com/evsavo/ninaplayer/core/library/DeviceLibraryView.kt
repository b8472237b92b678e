/*
 * Groups device tracks three ways: by folder, by artist and by album.
 */
package br.com.evsavo.ninaplayer.core.library

data class DeviceLibraryView(
    val folders: List<FolderGroup>,
    val artists: List<TagGroup>,
    val albums: List<TagGroup>
)
