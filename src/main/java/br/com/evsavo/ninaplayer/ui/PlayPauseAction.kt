/*
 * Exposes connection.playPause as a no-argument function object that can be passed wherever a ()
 * -> Unit is expected.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.player.PlayerConnection

internal class PlayPauseAction(
    private val connection: PlayerConnection,
) : () -> Unit {
    override fun invoke() {
        connection.playPause()
    }
}
