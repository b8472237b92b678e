/*
 * Wraps one WebRTC peer connection and its single data channel for sharing between a host and a
 * guest. The host creates the channel in the constructor and starts negotiation with
 * startHostOffer; the guest receives the channel through onDataChannel and answers once
 * acceptSignal applies the offer. Every local SDP and ICE candidate leaves as a JSON object
 * through listener.onLocalSignal, and the other side's signals come back through acceptSignal, so
 * the caller only relays JSON. Channel events, transport choice, connection state and failures all
 * go to the listener, and close releases the channel, peer and factory.
 */
package br.com.evsavo.ninaplayer.share

import android.content.Context
import br.com.evsavo.ninaplayer.core.share.ShareTransport
import org.json.JSONObject
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * host chooses the role: true makes this side open the data channel and send the offer, false
 * waits for the offer and the remote channel. Each ShareIceServer yields one ICE server per URL,
 * all sharing its username and credential.
 */
class WebRtcSharePeer(
    context: Context,
    private val host: Boolean,
    iceServers: List<ShareIceServer>,
    private val listener: WebRtcSharePeerListener,
) : AutoCloseable {
    private val factory: PeerConnectionFactory
    private val peer: PeerConnection
    /**
     * Set from the onDataChannel callback on the guest and read by the send methods, so writes
     * must be visible across threads.
     */
    @Volatile
    private var channel: DataChannel? = null
    /**
     * Set true in the setRemoteDescription success callback; acceptSignal reads it to decide
     * whether an ICE candidate is added now or queued.
     */
    @Volatile
    private var remoteDescriptionSet = false
    /**
     * Copy-on-write so acceptSignal can append while the set-remote callback snapshots and drains
     * the list.
     */
    private val pendingRemoteIce = CopyOnWriteArrayList<IceCandidate>()

    init {
        val appContext = context.applicationContext
        // Tracer interno sempre desligado.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions(),
        )
        // The factory must outlive the peer connection, which is why close disposes it last.
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()

        // Example: one server with two URLs and one with a single URL give three IceServer
        // entries.
        val rtcConfig = PeerConnection.RTCConfiguration(
            iceServers.flatMap { server ->
                server.urls.map { url ->
                    PeerConnection.IceServer.builder(url)
                        .setUsername(server.username)
                        .setPassword(server.credential)
                        .createIceServer()
                }
            },
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering keeps collecting candidates after the first round, so
            // onIceCandidate can fire again later.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // createPeerConnection can return null; the factory is then disposed and requireNotNull
        // makes the constructor throw IllegalArgumentException.
        peer = requireNotNull(factory.createPeerConnection(rtcConfig, observer())) {
            factory.dispose()
            "WebRTC PeerConnection creation failed"
        }
        // Only the host opens the channel, before any offer, so the offer describes the data
        // channel; the guest's channel arrives through onDataChannel.
        if (host) bindChannel(peer.createDataChannel("ninaplayer-share-v1", DataChannel.Init()))
    }

    fun startHostOffer() {
        // Host only; require throws IllegalArgumentException on a guest. The offer reaches the
        // listener only after setLocalDescription succeeds, and each failing step reports its own
        // stage name.
        require(host)
        peer.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                peer.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        listener.onLocalSignal(sdpSignal("offer", desc))
                    }

                    override fun onSetFailure(error: String) {
                        listener.onFailure("set-local-offer", error)
                    }
                }, desc)
            }

            override fun onCreateFailure(error: String) {
                listener.onFailure("create-offer", error)
            }
        }, MediaConstraints())
    }

    /**
     * Dispatches on kind; getString and getInt throw JSONException when a field is missing. An
     * offer makes this side answer after the remote description is set, while an answer only sets
     * it.
     */
    fun acceptSignal(signal: JSONObject) {
        when (signal.getString("kind")) {
            "offer" -> setRemoteSdp(SessionDescription.Type.OFFER, signal.getString("sdp")) {
                createGuestAnswer()
            }
            "answer" -> setRemoteSdp(SessionDescription.Type.ANSWER, signal.getString("sdp")) {}
            "ice" -> {
                // Candidatos que chegam antes da SDP remota ficam pendentes até
                // ela ser aplicada.
                val candidate = IceCandidate(
                    signal.optString("sdpMid").ifBlank { null },
                    signal.getInt("sdpMLineIndex"),
                    signal.getString("candidate"),
                )
                if (remoteDescriptionSet) peer.addIceCandidate(candidate)
                else pendingRemoteIce += candidate
            }
            else -> listener.onFailure("signal", "unknown WebRTC signal kind")
        }
    }

    /**
     * Returns false without sending when no channel is bound or it is not OPEN, otherwise the
     * result of DataChannel.send. Text goes as UTF-8 with the binary flag false, so the receiving
     * onMessage routes it to onTextMessage.
     */
    fun sendText(text: String): Boolean = channel
        ?.takeIf { it.state() == DataChannel.State.OPEN }
        ?.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
        ?: false

    fun sendBinary(bytes: ByteArray): Boolean = channel
        ?.takeIf { it.state() == DataChannel.State.OPEN }
        ?.let {
            // Recusa o envio enquanto houver mais de 2 MiB na fila do canal.
            if (it.bufferedAmount() > 2 * 1024 * 1024) false
            else it.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))
        }
        ?: false

    /**
     * Zero when no channel is bound, so callers can poll it without a null check.
     */
    fun bufferedAmount(): Long = channel?.bufferedAmount() ?: 0L

    /**
     * Guest path, reached only after the offer is set as remote description; it mirrors
     * startHostOffer with answer stage names.
     */
    private fun createGuestAnswer() {
        peer.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                peer.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        listener.onLocalSignal(sdpSignal("answer", desc))
                    }

                    override fun onSetFailure(error: String) {
                        listener.onFailure("set-local-answer", error)
                    }
                }, desc)
            }

            override fun onCreateFailure(error: String) {
                listener.onFailure("create-answer", error)
            }
        }, MediaConstraints())
    }

    /**
     * after runs only on success; on failure the listener gets set-remote-sdp and, for an offer,
     * no answer is created.
     */
    private fun setRemoteSdp(
        type: SessionDescription.Type,
        sdp: String,
        after: () -> Unit,
    ) {
        peer.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // The flag is set before the drain so later acceptSignal calls add candidates
                // directly instead of queueing them.
                remoteDescriptionSet = true
                pendingRemoteIce.toList().forEach { peer.addIceCandidate(it) }
                pendingRemoteIce.clear()
                after()
            }

            override fun onSetFailure(error: String) {
                listener.onFailure("set-remote-sdp", error)
            }
        }, SessionDescription(type, sdp))
    }

    /**
     * Only the SDP text is sent; the receiving acceptSignal takes the type from kind.
     */
    private fun sdpSignal(kind: String, desc: SessionDescription) =
        JSONObject().put("kind", kind).put("sdp", desc.description)

    /**
     * Replaces any previous channel, unregistering and disposing it with failures ignored, then
     * observes the new one.
     */
    private fun bindChannel(dataChannel: DataChannel) {
        channel?.let {
            runCatching { it.unregisterObserver() }
            runCatching { it.dispose() }
        }
        channel = dataChannel
        dataChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                // onChannelOpen fires on each transition into OPEN; other states are not reported.
                if (dataChannel.state() == DataChannel.State.OPEN) listener.onChannelOpen()
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies the buffer's remaining bytes into a fresh array before handing them to
                // the listener.
                val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                if (buffer.binary) listener.onBinaryMessage(bytes)
                else listener.onTextMessage(String(bytes, Charsets.UTF_8))
            }
        })
    }

    private fun observer() = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit

        // Each locally gathered candidate is sent at once as an ice signal, using the same field
        // names acceptSignal reads.
        override fun onIceCandidate(candidate: IceCandidate) {
            listener.onLocalSignal(
                JSONObject()
                    .put("kind", "ice")
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp),
            )
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        // O par selecionado é relay se qualquer um dos lados anunciar `typ relay`.
        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
            // Example: a local candidate containing " typ relay " with a remote " typ host " still
            // reports WEBRTC_RELAY.
            val relay = listOf(event.local.sdp, event.remote.sdp)
                .any { it.contains(" typ relay ", ignoreCase = true) }
            listener.onTransportSelected(
                if (relay) ShareTransport.WEBRTC_RELAY else ShareTransport.WEBRTC_DIRECT,
            )
        }
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        // On the guest the host's channel arrives here and is bound the same way as a locally
        // created one.
        override fun onDataChannel(dataChannel: DataChannel) = bindChannel(dataChannel)
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(
            receiver: RtpReceiver,
            mediaStreams: Array<out MediaStream>,
        ) = Unit

        // Forwards every PeerConnectionState, including failed and closed, without acting on it.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            listener.onConnectionState(newState)
        }
    }

    /**
     * Releases the channel, then closes and disposes the peer, then disposes the factory; each
     * step is wrapped in runCatching so one failure does not skip the rest.
     */
    override fun close() {
        channel?.let {
            runCatching { it.unregisterObserver() }
            runCatching { it.dispose() }
        }
        channel = null
        runCatching { peer.close() }
        runCatching { peer.dispose() }
        runCatching { factory.dispose() }
    }

    /**
     * No-op base so each use overrides only the callbacks it needs.
     */
    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = Unit
        override fun onSetFailure(error: String) = Unit
    }
}
