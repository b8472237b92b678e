package br.com.evsavo.ninaplayer.core.diagnostics

/** The versions that a support report names beside its incidents. */
data class SupportedDeviceInfo(
    val appVersion: String,
    val player: String,
)
