package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.player.QueueBuildResult
import br.com.evsavo.ninaplayer.player.PlayerQueueCoordinator

/**
 * Builds the playlist's queue and stores it as the player's session, since the caller plays it
 * right away.
 */
internal fun buildPlaylistQueueResult(coordinator: PlayerQueueCoordinator, playlist: Playlist): QueueBuildResult =
    coordinator.preparePlaylist(playlist.id, autoPlay = true)
