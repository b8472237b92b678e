/*
 * Holds a session description's type together with its SDP text.
 */
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}
