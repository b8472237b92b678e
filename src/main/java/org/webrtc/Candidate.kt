/*
 * Declares a candidate that holds only its SDP text.
 */
package org.webrtc

class Candidate(val sdp: String)
