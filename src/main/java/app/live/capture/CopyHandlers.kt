package app.live.capture

import android.os.Handler
import android.os.Looper

/**
 * The handler PixelCopy answers the window capture on: the main thread's, since each next step of
 * the capture chain reads the views.
 */
object CopyHandlers {
    @JvmField
    val copyHandler = Handler(Looper.getMainLooper())
}
