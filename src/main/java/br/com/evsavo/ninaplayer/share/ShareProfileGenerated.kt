/*
 * Fixed share settings: a rendezvous base URL, a 300-second invite lifetime and ICE servers;
 * configured is true only for an https URL.
 */
package br.com.evsavo.ninaplayer.share

internal object ShareProfileGenerated {
    const val rendezvousBaseUrl: String = "https://127.0.0.1:47613"
    const val inviteTtlSeconds: Long = 300L
    val iceServers: List<ShareIceServer> = listOf(ShareIceServer(listOf("r15tcp://127.0.0.1:47614"), "", ""))
    val configured: Boolean
        get() = rendezvousBaseUrl.startsWith("https://")
}
