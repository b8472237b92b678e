package br.com.evsavo.ninaplayer.share

internal object ShareProfileGenerated {
    const val rendezvousBaseUrl: String = ""
    const val inviteTtlSeconds: Long = 300L
    val iceServers: List<ShareIceServer> = emptyList()
    /**
     * Only an https base URL counts as configured.
     */
    val configured: Boolean
        get() = rendezvousBaseUrl.startsWith("https://")
}
