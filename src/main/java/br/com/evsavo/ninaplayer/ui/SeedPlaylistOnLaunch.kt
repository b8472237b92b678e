package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.State
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.playlist.NinaPlaylistSeeder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun seedPlaylistOnLaunch(visualFixture: Boolean, libraryState: State<LibrarySnapshot?>, playlistSeeder: NinaPlaylistSeeder) {
    // When visualFixture is set, seeding is skipped entirely.
    if (visualFixture) return
    // Seeding runs only once the library has tracks.
    if (libraryState.value?.tracks?.isNotEmpty() != true) return
    // Seeding runs on the IO dispatcher, off the caller's thread.
    withContext(Dispatchers.IO) { seedPlaylistIfUseful(playlistSeeder) }
}
