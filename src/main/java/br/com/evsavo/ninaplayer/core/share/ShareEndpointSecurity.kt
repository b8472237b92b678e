package br.com.evsavo.ninaplayer.core.share

enum class ShareEndpointSecurity {
    HTTPS_ONLY,
    EMULATOR_LAB_HTTP;

    companion object {
        /**
         * The emulator's address of its host machine, 10.0.2.2 unless the system property
         * `ninaplayer.emulatorHost` names another (runs on the host machine itself set loopback).
         */
        val emulatorHostAddress: String
            get() = System.getProperty("ninaplayer.emulatorHost") ?: "10.0.2.2"
    }
}
