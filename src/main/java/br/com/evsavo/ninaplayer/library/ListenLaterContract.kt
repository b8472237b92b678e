package br.com.evsavo.ninaplayer.library

import br.com.evsavo.ninaplayer.core.library.PlaylistId

/**
 * Fixed identity of the "listen later" playlist: a plain static playlist
 * backed by a small reminder ledger.
 */
object ListenLaterContract {
    /**
     * A fixed id lets save find and extend the same playlist instead of creating a new one each
     * time.
     */
    val PLAYLIST_ID: PlaylistId = PlaylistId("pl_listen_later")
    const val PLAYLIST_NAME = "Ouvir depois"
}
