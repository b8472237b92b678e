package br.com.evsavo.ninaplayer.core.agent

/**
 * Policy for media that contain chapters or internal tracks.
 */
enum class CollectionHandling {
    KEEP_AS_ONE,
    /**
     * Splitting happens only when chapter data is reliable.
     */
    SPLIT_WHEN_CHAPTERS_RELIABLE,
    ASK_USER
}
