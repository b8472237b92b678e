/*
 * Defines the three repeat settings for playback: off, one and all.
 */
package br.com.evsavo.ninaplayer.core.player

enum class RepeatMode {
    OFF,
    ONE,
    ALL,
}
