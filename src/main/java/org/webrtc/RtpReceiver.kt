package org.webrtc

/**
 * Media is never received over the relay; a share session carries only its data channel.
 */
class RtpReceiver
