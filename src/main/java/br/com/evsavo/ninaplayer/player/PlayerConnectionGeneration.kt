package br.com.evsavo.ninaplayer.player

/**
 * Identifies one generation of [PlayerConnection].
 */
@JvmInline
value class PlayerConnectionGeneration(val value: Int)
