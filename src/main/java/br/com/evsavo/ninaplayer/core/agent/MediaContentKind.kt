/*
 * The kinds classify chooses from; UNKNOWN covers metadata with no usable signal.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class MediaContentKind {
  INDIVIDUAL_TRACK,
  COLLECTION,
  CONTINUOUS_MIX,
  FULL_ALBUM,
  LIVE_SET,
  RECORDED_STREAM,
  SPOKEN_AUDIO,
  UNKNOWN,
}
