/*
 * Loads a library snapshot into a produceState holder whose type allows null.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.ProduceStateScope
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<LibrarySnapshot?>.loadLibrary(
    repository: SqliteMusicRepository,
) {
    // The nullable type lets callers tell "not loaded yet" apart from an empty library until
    // snapshot() returns on Dispatchers.IO.
    value = withContext(Dispatchers.IO) {
        repository.snapshot()
    }
}
