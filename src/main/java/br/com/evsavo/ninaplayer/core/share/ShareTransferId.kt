/*
 * Wraps a transfer id string as its own type, kept unboxed where possible.
 */
package br.com.evsavo.ninaplayer.core.share

@JvmInline
value class ShareTransferId(val value: String)
