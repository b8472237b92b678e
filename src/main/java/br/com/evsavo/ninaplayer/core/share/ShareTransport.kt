/*
 * Tells unknown, direct and relayed WebRTC transports apart for sharing.
 */
package br.com.evsavo.ninaplayer.core.share

enum class ShareTransport { WEBRTC_UNKNOWN, WEBRTC_DIRECT, WEBRTC_RELAY }
