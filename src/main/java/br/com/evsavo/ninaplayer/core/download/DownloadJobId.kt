/*
 * Wraps a job id string; construction throws IllegalArgumentException if it is empty or only
 * whitespace.
 */
package br.com.evsavo.ninaplayer.core.download

@JvmInline value class DownloadJobId(val value: String) { init { require(value.isNotBlank()) } }
