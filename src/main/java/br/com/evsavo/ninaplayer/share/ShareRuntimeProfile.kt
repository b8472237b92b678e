package br.com.evsavo.ninaplayer.share

import android.content.Context
import br.com.evsavo.ninaplayer.BuildConfig
import br.com.evsavo.ninaplayer.core.share.ShareEndpointSecurity

internal object ShareRuntimeProfile {
    private val host get() = Regex.escape(ShareEndpointSecurity.emulatorHostAddress)
    private val loopbackBase get() = Regex("^https?://$host:[0-9]{1,5}$")
    private val relay get() = Regex("^r15tcp://$host:[0-9]{1,5}$")

    /**
     * Passes the generated profile values through unchanged, including the configured flag. A
     * debug build whose lab settings (prefs "ninaplayer-r15-debug": share_rendezvous, share_relay)
     * name a rendezvous and a relay on the emulator's host uses those instead; only an https
     * rendezvous counts as configured.
     */
    fun resolve(context: Context): ResolvedShareRuntimeProfile {
        val lab = context.getSharedPreferences("ninaplayer-r15-debug", Context.MODE_PRIVATE)
        val labBase = lab.getString("share_rendezvous", null)?.takeIf { BuildConfig.DEBUG && it.matches(loopbackBase) }
        val labRelay = lab.getString("share_relay", null)?.takeIf { it.matches(relay) }
        if (labBase != null && labRelay != null) {
            return ResolvedShareRuntimeProfile(
                labBase,
                ShareProfileGenerated.inviteTtlSeconds,
                listOf(ShareIceServer(listOf(labRelay))),
                labBase.startsWith("https://"),
            )
        }
        return ResolvedShareRuntimeProfile(
            ShareProfileGenerated.rendezvousBaseUrl,
            ShareProfileGenerated.inviteTtlSeconds,
            ShareProfileGenerated.iceServers,
            ShareProfileGenerated.configured,
        )
    }
}
