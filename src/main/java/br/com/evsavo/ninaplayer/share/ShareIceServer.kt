/*
 * One ICE server entry with its URLs and optional credentials.
 */
package br.com.evsavo.ninaplayer.share

data class ShareIceServer(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
