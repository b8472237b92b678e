package org.webrtc

/**
 * Media is never sent over the relay; a share session carries only its data channel.
 */
class MediaStream
