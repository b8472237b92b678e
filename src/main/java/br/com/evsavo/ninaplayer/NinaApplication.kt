package br.com.evsavo.ninaplayer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import br.com.evsavo.ninaplayer.ui.NinaDestination
import br.com.evsavo.ninaplayer.ui.NinaPlayerTheme
import br.com.evsavo.ninaplayer.ui.NinaThemePreferences

/**
 * The app's root: the theme, then the destinations with their bottom bar.
 */
@Composable
fun NinaApplication() {
    val context = LocalContext.current
    val themePreferences = remember { NinaThemePreferences(context) }
    val themeAccent = remember { mutableStateOf(themePreferences.accent()) }
    val destinationName = rememberSaveable { mutableStateOf(NinaDestination.HOME.name) }
    val destination = NinaDestination.valueOf(destinationName.value)

    NinaPlayerTheme(themeAccent.value) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    NinaDestination.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = entry == destination,
                            onClick = { destinationName.value = entry.name },
                            icon = { Text(entry.glyph) },
                            label = { Text(entry.label) },
                            modifier = Modifier.testTag("nav-${entry.name}"),
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                Text(destination.label, style = MaterialTheme.typography.headlineLarge)
            }
        }
    }
}
