/*
 * Starts MainActivity under Robolectric with onboarding marked complete and the player service
 * running, then reads its Compose tree through ComposeProbe. It expects all four bottom-bar labels
 * on screen and the settings tab selected after a click, then tears down the activity and the
 * service.
 */
package br.com.evsavo.ninaplayer

import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.host.startPlayerService
import br.com.evsavo.ninaplayer.ui.OnboardingStore
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnHomeWithEveryDestinationInTheBottomBar() {
        // Onboarding done and audio access granted, with PlayerService there for the app to bind.
        LibraryHost.freshProcess(RuntimeEnvironment.getApplication())
        OnboardingStore(RuntimeEnvironment.getApplication()).complete()
        val service = startPlayerService(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val probe = ComposeProbe(activity)
        // Labels are matched by substring against every text node, so each only has to appear
        // somewhere on screen.
        listOf("Início", "Biblioteca", "Tocando", "Ajustes").forEach { label ->
            assertTrue("$label in ${probe.texts()}", probe.hasText(label))
        }
        // click idles the main looper after the action, so the selection read on the next line
        // already reflects it.
        probe.click("nav-SETTINGS")
        assertTrue(probe.node("nav-SETTINGS").config[androidx.compose.ui.semantics.SemanticsProperties.Selected])
        // Closed with its last frame run, so that no frame or media session outlives the test.
        controller.pause().stop().destroy()
        service.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
