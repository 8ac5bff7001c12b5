/*
 * Converts a bitmap into ESC/POS raster commands. The image is shrunk to the paper width chosen in
 * app_settings, then sent as bands of at most BAND_ROWS rows. Each band has its own header
 * followed by rows packed one bit per pixel.
 */
package com.torreno.torreno

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

private const val BAND_ROWS = 24

fun bitmapToRasterESCChunks(bitmap: Bitmap, context: Context): ByteArray {
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val paperWidth = if (prefs.getString("receipt_size", "80") == "58") 384 else 576
    val image = if (bitmap.width > paperWidth) {
        // Only images wider than the paper are scaled, and the aspect ratio is kept. A 600x1 image
        // on 58 mm gives a height of 1*384/600 = 0, which maxOf raises to 1.
        Bitmap.createScaledBitmap(bitmap, paperWidth, maxOf(1, bitmap.height * paperWidth / bitmap.width), true)
    } else bitmap

    val width = image.width
    val height = image.height
    val bytesPerRow = (width + 7) / 8
    val pixels = IntArray(width * height)
    image.getPixels(pixels, 0, width, 0, 0, width, height)

    val out = ByteArrayOutputStream()
    for (top in 0 until height step BAND_ROWS) {
        val rows = minOf(BAND_ROWS, height - top)
        // Width in bytes and the band's row count follow as low byte then high byte; 16 pixels
        // wide and 2 rows gives 02 00 02 00.
        out.write(byteArrayOf(
            0x1D, 0x76, 0x30, 0x00, // GS v 0, modo normal
            (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
            (rows and 0xFF).toByte(), (rows shr 8).toByte()
        ))
        for (y in top until top + rows) {
            val row = ByteArray(bytesPerRow)
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    // A pixel becomes a set bit, most significant bit first, only if it is mostly
                    // opaque and dark. For example, x = 9 sets 0x40 in byte 1.
                    row[x / 8] = (row[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
            out.write(row)
        }
    }
    return out.toByteArray()
}
