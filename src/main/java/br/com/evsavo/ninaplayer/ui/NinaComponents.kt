package br.com.evsavo.ninaplayer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The cover embedded in the audio file at [artworkUri] when there is one; otherwise a tile whose
 * colour follows [stableKey], so the same playlist or track always gets the same look.
 */
@Composable
fun NinaArtwork(stableKey: String, modifier: Modifier, fallbackGlyph: String, artworkUri: String? = null) {
    val context = LocalContext.current
    val artwork by produceState<ImageBitmap?>(null, artworkUri) {
        value = artworkUri?.let { withContext(Dispatchers.IO) { loadEmbeddedArtwork(it, context) } }
    }
    val shape = RoundedCornerShape(18.dp)
    val picture = artwork
    if (picture != null) {
        Image(picture, null, modifier.clip(shape), contentScale = ContentScale.Crop)
    } else {
        val accent = NinaAccent.entries[Math.floorMod(stableKey.hashCode(), NinaAccent.entries.size)]
        Box(modifier.clip(shape).background(accent.lightContainer), contentAlignment = Alignment.Center) {
            Text(fallbackGlyph, color = accent.lightPrimary, fontSize = 26.sp)
        }
    }
}

@Composable
fun NinaSectionTitle(title: String, subtitle: String? = null, padded: Boolean = true, action: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(start = if (padded) 22.dp else 0.dp, top = 18.dp, end = if (padded) 12.dp else 0.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
        }
        action?.invoke()
    }
}

@Composable
fun NinaEmptyState(glyph: String, title: String, body: String) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp), shape = RoundedCornerShape(26.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(glyph, color = MaterialTheme.colorScheme.primary, fontSize = 30.sp)
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun NinaPill(text: String, selected: Boolean = false, onClick: () -> Unit) {
    Surface(
        Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
    ) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    }
}

@Composable
fun OnboardingPromise(glyph: String, text: String) {
    Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.padding(end = 12.dp), contentAlignment = Alignment.Center) {
            Text(glyph, color = MaterialTheme.colorScheme.primary, fontSize = 18.sp)
        }
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}
