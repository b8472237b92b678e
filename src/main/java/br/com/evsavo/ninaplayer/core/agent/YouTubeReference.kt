/*
 * Pairs a URL string with a ReferenceMode, with no validation or behavior.
 */
package br.com.evsavo.ninaplayer.core.agent

data class YouTubeReference(
    val url: String,
    val mode: ReferenceMode,
)
