/*
 * Chooses the launch screen once, after onboarding is complete and the player is connected. It
 * opens "PLAYER" only when openLastOnLaunch is on and the queue is non-empty.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.runtime.MutableState
import br.com.evsavo.ninaplayer.player.PlaybackPreferences
import br.com.evsavo.ninaplayer.player.PlayerConnection

internal fun resolveLaunchDestination(player: PlayerConnection, playbackPreferences: PlaybackPreferences, launchDestinationResolved: MutableState<Boolean>, onboardingComplete: MutableState<Boolean>, destinationName: MutableState<String>) {
    if (!launchDestinationResolved.value && onboardingComplete.value && player.state.connected) {
        // The flag is set first, so later calls do nothing even when the destination is left
        // unchanged.
        launchDestinationResolved.value = true
        if (playbackPreferences.openLastOnLaunch() && player.state.queueSize > 0) destinationName.value = "PLAYER"
    }
}
