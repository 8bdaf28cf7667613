package app.image

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream

/** Image compression for Flutter calls: decoding runs off the main thread, replies are posted here. */
class ImageCompressorPlugin {
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    companion object {
        /**
         * Scales the bitmap down (never up) to fit maxWidth x maxHeight, keeping its aspect ratio,
         * and encodes it as JPEG with the given quality (clamped to 0..100).
         */
        @JvmStatic
        fun compress(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int): ByteArray {
            val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    maxOf(1, (bitmap.width * scale).toInt()),
                    maxOf(1, (bitmap.height * scale).toInt()),
                    true,
                )
            } else {
                bitmap
            }
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), out)
            if (scaled !== bitmap) scaled.recycle()
            return out.toByteArray()
        }
    }
}
