/*
 * Holds one ICE candidate line with its media id and index.
 */
package org.webrtc

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)
