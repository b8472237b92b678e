/*
 * Typed String wrapper that keeps asset ids apart from TrackId and other strings.
 */
package br.com.evsavo.ninaplayer.core.library

@JvmInline
value class TrackAssetId(val value: String)
