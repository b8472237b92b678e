package org.webrtc

/**
 * Offer and answer options; the relay channel needs none.
 */
class MediaConstraints
