/*
 * Pairs a scanned track with its asset as a single value.
 */
package br.com.evsavo.ninaplayer.core.library

data class ScannedTrackCandidate(
    val track: Track,
    val asset: TrackAsset,
)
