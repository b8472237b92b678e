/*
 * Typed String wrapper for track ids, kept separate from TrackAssetId.
 */
package br.com.evsavo.ninaplayer.core.library

@JvmInline
value class TrackId(val value: String)
