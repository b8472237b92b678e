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
import com.google.zxing.common.GlobalHistogramBinarizer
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

/**
 * The text of the QR code in the picture, or null when it holds none. As a camera's frames come at
 * other angles, the picture is read turned a quarter at a time, with each of ZXing's binarizers.
 */
internal fun decodeQr(picture: Bitmap): String? {
    var width = picture.width
    var height = picture.height
    var pixels = IntArray(width * height).also { picture.getPixels(it, 0, width, 0, 0, width, height) }
    repeat(4) {
        val source = RGBLuminanceSource(width, height, pixels)
        for (binarizer in listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source))) {
            runCatching { return QRCodeReader().decode(BinaryBitmap(binarizer)).text }
        }
        val turned = pixels
        pixels = IntArray(turned.size) { turned[(height - 1 - it % height) * width + it / height] }
        width = height.also { height = width }
    }
    return null
}
