/*
 * Receives every outward event of WebRtcSharePeer: local signals to relay, channel opening and
 * messages, connection state, chosen transport, and failures named by stage.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareTransport
import org.json.JSONObject
import org.webrtc.PeerConnection

interface WebRtcSharePeerListener {
    fun onLocalSignal(signal: JSONObject)
    fun onChannelOpen()
    fun onTextMessage(text: String)
    fun onBinaryMessage(bytes: ByteArray)
    fun onConnectionState(state: PeerConnection.PeerConnectionState)
    fun onTransportSelected(transport: ShareTransport)
    fun onFailure(stage: String, detail: String)
}
