/*
 * Entry Activity: turns on edge-to-edge drawing, then sets the NinaApplication composable as its
 * entire Compose content.
 */
package br.com.evsavo.ninaplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContent {
            NinaApplication()
        }
    }
}
