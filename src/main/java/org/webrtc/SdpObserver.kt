/*
 * Receives the outcome of creating or setting a session description.
 */
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String)

    fun onSetFailure(error: String)
}
