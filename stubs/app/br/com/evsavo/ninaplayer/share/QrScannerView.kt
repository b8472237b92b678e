/*
 * Stand-in for the camera QR scanner (a device that can't be had here). It takes the picture from
 * the image file that the system property `ninaplayer.camera.picture` names, decodes the QR code in
 * it with ZXing, and hands the text to onScanned, as a camera frame with a code in view would.
 */
package br.com.evsavo.ninaplayer.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun QrScannerView(modifier: Modifier, onScanned: (String) -> Unit) {
    Box(modifier)
    LaunchedEffect(Unit) {
        val text = withContext(Dispatchers.IO) {
            System.getProperty("ninaplayer.camera.picture")?.let { File(it).inputStream().use(BitmapFactory::decodeStream) }?.let(::decodeQr)
        }
        if (text != null) onScanned(text)
    }
}

/** The text of the QR code in the picture, or null when it holds none. */
private fun decodeQr(picture: Bitmap): String? {
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    val source = RGBLuminanceSource(picture.width, picture.height, pixels)
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}
