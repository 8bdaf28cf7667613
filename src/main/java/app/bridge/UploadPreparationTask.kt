package app.bridge

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import app.image.ImageCompressorPlugin
import java.io.File

/**
 * Gets a picked file ready for `media_upload`. A picture larger than 1920x1080 (either orientation) (except for the
 * "file" purpose, and except GIFs) is re-encoded as a JPEG at quality 85 that fits those bounds,
 * into a temporary copy in [cacheDir]; anything else is uploaded as it is.
 */
class UploadPreparationTask(
    private val input: File,
    private val cacheDir: File,
    private val purpose: String
) {
    /** The file to upload, the name to send, and whether the file is a copy the caller deletes. */
    class Prepared(val file: File, val fileName: String, val temporary: Boolean)

    fun run(): Prepared {
        val original = Prepared(input, input.name, false)
        if (purpose == "file") return original
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(input.path, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        // Not a decodable picture (video, audio, documents), or an animation that must stay intact.
        if (width <= 0 || height <= 0 || bounds.outMimeType == "image/gif") return original
        // The bounds follow the picture's orientation: the long side against 1920, the short one
        // against 1080.
        val maxWidth = if (width >= height) MAX_LONG else MAX_SHORT
        val maxHeight = if (width >= height) MAX_SHORT else MAX_LONG
        if (width <= maxWidth && height <= maxHeight) return original
        var sample = 1
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) sample *= 2
        val decoded = BitmapFactory.decodeFile(input.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return original
        // The same compressor as the image compression call (dispatch2 kind 5): scaled down to
        // the bounds, JPEG at quality 85.
        val out = File.createTempFile("upload_", ".jpg", cacheDir)
        try {
            out.writeBytes(ImageCompressorPlugin.compress(decoded, maxWidth, maxHeight, QUALITY))
            // The copy keeps the picture's orientation tag, so a camera photo stays upright.
            ExifInterface(input.path).getAttribute(ExifInterface.TAG_ORIENTATION)?.let { orientation ->
                ExifInterface(out.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation) }.saveAttributes()
            }
        } catch (e: Throwable) {
            out.delete()
            throw e
        } finally {
            decoded.recycle()
        }
        return Prepared(out, input.nameWithoutExtension + ".jpg", true)
    }

    private companion object {
        const val MAX_LONG = 1920
        const val MAX_SHORT = 1080
        const val QUALITY = 85
    }
}
