/*
 * Implements the peer-connection API without ICE gathering. The negotiated SDP carries only a
 * random relay token, and the link is a DataChannel that meets the other side at a TCP relay.
 * createOffer mints the token and createAnswer copies it from the stored remote offer. Both
 * set-description calls store their description and then try meetAtRelay, which goes on only once
 * both are present and the connection is open. These steps run as tasks on one single-threaded
 * executor, so they touch local, remote and channel in order; close sets the volatile closed flag
 * from the caller's thread.
 */
package org.webrtc

import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors

/**
 * A peer connection whose only transport is the relay of the first `r15tcp://` ICE server: the
 * offer carries a fresh relay token, the answer repeats it, and once both descriptions are set
 * each side opens its data channel at the relay under that token.
 */
class PeerConnection internal constructor(
    configuration: RTCConfiguration,
    private val observer: Observer,
) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    /**
     * Of the state enums, this class only ever reports IceConnectionState.CONNECTED and the
     * PeerConnectionState values CONNECTING, CONNECTED, FAILED and CLOSED.
     */
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /**
     * PeerConnection reads only urls; username and password default to empty when the builder is
     * not given them.
     */
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(value: String): Builder = apply { username = value }

            fun setPassword(value: String): Builder = apply { password = value }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(url: String): Builder = Builder(listOf(url))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy: ContinualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)

        fun onIceConnectionChange(newState: IceConnectionState)

        fun onIceConnectionReceivingChange(receiving: Boolean)

        fun onIceGatheringChange(newState: IceGatheringState)

        fun onIceCandidate(candidate: IceCandidate)

        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)

        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent)

        fun onAddStream(stream: MediaStream)

        fun onRemoveStream(stream: MediaStream)

        fun onDataChannel(dataChannel: DataChannel)

        fun onRenegotiationNeeded()

        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)

        fun onConnectionChange(newState: PeerConnectionState)
    }

    private val relayUrl: String? =
        configuration.iceServers.flatMap { it.urls }.firstOrNull { it.startsWith("r15tcp://") }
    // Callbacks arrive on their own thread, as the native library's signalling thread does.
    private val signalling = Executors.newSingleThreadExecutor { Thread(it, "r15-webrtc-signalling").apply { isDaemon = true } }
    /**
     * Set by createDataChannel on the offering side or by meetAtRelay on the answering side; close
     * disposes whichever is held.
     */
    @Volatile private var channel: DataChannel? = null
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    @Volatile private var closed = false

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel = DataChannel().also { channel = it }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = signalling.execute {
        // 24 random bytes encode in URL-safe Base64 without padding as 32 characters, which become
        // the offer's token attribute.
        val token = ByteArray(24).also(SecureRandom()::nextBytes)
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(Base64.getUrlEncoder().withoutPadding().encodeToString(token))))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = signalling.execute {
        // Only a stored remote description of type OFFER yields a token; with none, or after an
        // ANSWER, creation fails.
        val token = remote?.takeIf { it.type == SessionDescription.Type.OFFER }?.let { tokenOf(it.description) }
        if (token == null) sdpObserver.onCreateFailure("no remote offer to answer")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(token)))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, desc: SessionDescription) = signalling.execute {
        local = desc
        // Success is reported before meetAtRelay, so the caller hears onSetSuccess ahead of any
        // connection-state change.
        sdpObserver.onSetSuccess()
        meetAtRelay()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, desc: SessionDescription) = signalling.execute {
        // A description without a non-blank token is refused, and the stored remote description
        // stays as it was.
        if (tokenOf(desc.description) == null) {
            sdpObserver.onSetFailure("session description without relay token")
            return@execute
        }
        remote = desc
        sdpObserver.onSetSuccess()
        meetAtRelay()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = !closed

    fun close() {
        // Set before disposing, so the channel's onFailure and onClosed, if they fire, see the
        // flag and stay silent.
        closed = true
        channel?.dispose()
        // Tasks already queued still run but find closed set; tasks submitted after this are
        // rejected by the executor.
        signalling.shutdown()
    }

    fun dispose() = close()

    /**
     * Called after each set-description: the first of the pair returns early and the second
     * connects.
     */
    private fun meetAtRelay() {
        val localDesc = local ?: return
        if (remote == null || closed) return
        val token = requireNotNull(tokenOf(localDesc.description))
        // Any local type other than OFFER, such as ANSWER or PRANSWER, joins the relay in the
        // answer role.
        val offerer = localDesc.type == SessionDescription.Type.OFFER
        val url = relayUrl
        if (url == null) {
            observer.onConnectionChange(PeerConnectionState.FAILED)
            return
        }
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        // The answerer's channel is the one the offerer announced.
        val dataChannel = channel ?: DataChannel().also {
            channel = it
            observer.onDataChannel(it)
        }
        // URI supplies host and port: a relay URL with host h and port 7000 yields "… h 7000 typ
        // relay", and a URL without a port gives -1. The same candidate is reported as both ends
        // of the selected pair.
        val relay = URI(url).let { Candidate("candidate:1 1 tcp 1 ${it.host} ${it.port} typ relay ") }
        dataChannel.connect(
            url,
            if (offerer) "offer" else "answer",
            token,
            onReady = {
                observer.onIceConnectionChange(IceConnectionState.CONNECTED)
                observer.onSelectedCandidatePairChanged(CandidatePairChangeEvent(relay, relay))
                observer.onConnectionChange(PeerConnectionState.CONNECTED)
            },
            onFailure = { if (!closed) observer.onConnectionChange(PeerConnectionState.FAILED) },
            onClosed = { if (!closed) observer.onConnectionChange(PeerConnectionState.CLOSED) },
        )
    }

    private fun sdp(token: String) =
        "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application 9 TCP webrtc-datachannel\r\na=mid:0\r\n$TOKEN_ATTRIBUTE$token\r\n"

    /**
     * Takes the first line that starts with the attribute and trims the rest, so
     * "a=x-r15-relay-token: abc " yields abc; a missing or blank value gives null.
     */
    private fun tokenOf(sdp: String): String? =
        sdp.lineSequence().firstOrNull { it.startsWith(TOKEN_ATTRIBUTE) }?.removePrefix(TOKEN_ATTRIBUTE)?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        const val TOKEN_ATTRIBUTE = "a=x-r15-relay-token:"
    }
}
