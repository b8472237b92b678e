/*
 * Runs the seeder's seedIfUseful and discards any exception it throws.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.playlist.NinaPlaylistSeeder

internal fun seedPlaylistIfUseful(seeder: NinaPlaylistSeeder) {
    runCatching { seeder.seedIfUseful() }
}
