/*
 * Builds the runtime share profile by copying the rendezvous URL, invite lifetime, ICE servers and
 * configured flag from ShareProfileGenerated.
 */
package br.com.evsavo.ninaplayer.share

import android.content.Context

internal object ShareRuntimeProfile {
    private val loopbackBase = Regex("^http://10\\.0\\.2\\.2:[0-9]{1,5}$")
    private val relay = Regex("^r15tcp://10\\.0\\.2\\.2:[0-9]{1,5}$")

    fun resolve(context: Context): ResolvedShareRuntimeProfile =
        ResolvedShareRuntimeProfile(
            ShareProfileGenerated.rendezvousBaseUrl,
            ShareProfileGenerated.inviteTtlSeconds,
            ShareProfileGenerated.iceServers,
            ShareProfileGenerated.configured,
        )
}
