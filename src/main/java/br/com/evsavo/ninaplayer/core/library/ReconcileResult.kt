/*
 * Pairs a reconciled track and asset with flags marking whether each is new.
 */
package br.com.evsavo.ninaplayer.core.library

data class ReconcileResult(
    val track: Track,
    val asset: TrackAsset,
    val newTrack: Boolean,
    val newAsset: Boolean,
)
