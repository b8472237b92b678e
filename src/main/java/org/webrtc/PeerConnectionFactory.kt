package org.webrtc

import android.content.Context

/**
 * Makes peer connections whose data channel runs through the relay named by an `r15tcp` ICE
 * server; there is no native library to load.
 */
class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean): Builder = this

            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createPeerConnection(
        configuration: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(configuration, observer)

    fun dispose() = Unit

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit

        @JvmStatic fun builder(): Builder = Builder()
    }
}
