package br.com.evsavo.ninaplayer

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnHomeWithEveryDestinationInTheBottomBar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val probe = ComposeProbe(activity)
        listOf("Início", "Biblioteca", "Tocando", "Ajustes").forEach { label ->
            assertTrue("$label in ${probe.texts()}", probe.hasText(label))
        }
        probe.click("nav-SETTINGS")
        assertTrue(probe.node("nav-SETTINGS").config[androidx.compose.ui.semantics.SemanticsProperties.Selected])
    }
}
