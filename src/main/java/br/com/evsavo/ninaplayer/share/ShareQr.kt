package br.com.evsavo.ninaplayer.share

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws an invite as a black-on-white QR code of px by px pixels.
 */
object ShareQr {
    fun render(text: String, px: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 2))
        val pixels = IntArray(px * px) { if (matrix[it % px, it / px]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, px, px, Bitmap.Config.ARGB_8888)
    }
}
