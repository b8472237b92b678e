package br.com.evsavo.ninaplayer.core.player

object PlaybackStateRules {
    // Positions very close to the start or the end of a track resume from the beginning.
    fun normalizedResumePosition(positionMs: Long, durationMs: Long?): Long {
        if (positionMs < 3_000L) return 0L
        // Example: duration 200000, position 195000 leaves 5000 < 8000, so resume at 0.
        if (durationMs != null && durationMs > 0L && durationMs - positionMs < 8_000L) return 0L
        return positionMs.coerceAtLeast(0L)
    }
}
