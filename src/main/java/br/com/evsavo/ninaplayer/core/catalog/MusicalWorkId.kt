/*
 * Wraps a work identifier string in its own type, apart from RecordingId.
 */
package br.com.evsavo.ninaplayer.core.catalog

@JvmInline
value class MusicalWorkId(val value: String)
