/*
 * Loads the durable session; replaceQueue writes queue with state, saveState writes state alone.
 */
package br.com.evsavo.ninaplayer.core.player

interface PlaybackRepository {
    fun loadSession(): DurablePlaybackSession
    fun replaceQueue(queue: PlaybackQueue, state: PlaybackState)
    fun saveState(state: PlaybackState)
    fun clearQueue()
}
