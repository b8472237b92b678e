/*
 * Wraps a recording identifier string in its own type, apart from MusicalWorkId.
 */
package br.com.evsavo.ninaplayer.core.catalog

@JvmInline
value class RecordingId(val value: String)
