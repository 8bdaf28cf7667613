package app.logging

import android.util.Log

/**
 * The SDK's one logger. Code refers to it under several names (LiveLog, SdkLog, AppLog, and
 * short forms i/d/w, logInfo/logError); all of them land here.
 *
 * [enabled] (read as [debugEnabled] from Kotlin, [IS_DEBUG] in payloads) turns on debug lines;
 * LiveSDK.initialize sets it from LiveConfig.debuggable. Info, warn and error lines always go out.
 */
object BridgeLogger {
    @JvmField
    @Volatile
    var enabled: Boolean = false

    var debugEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    val IS_DEBUG: Boolean
        get() = enabled

    @JvmStatic
    fun debug(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }

    /** Untagged warning. */
    @JvmStatic
    fun warn(message: String) {
        Log.w(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }

    /** A plain line; with a throwable it is logged as a warning. */
    @JvmStatic
    @JvmOverloads
    fun log(tag: String, message: String, error: Throwable? = null) {
        if (error == null) Log.i(tag, message) else Log.w(tag, message, error)
    }

    @JvmStatic fun i(tag: String, message: String) = info(tag, message)

    @JvmStatic fun d(tag: String, message: String) = debug(tag, message)

    @JvmStatic @JvmOverloads fun w(tag: String, message: String, error: Throwable? = null) = warn(tag, message, error)

    @JvmStatic fun logInfo(tag: String, message: String) = info(tag, message)

    @JvmStatic @JvmOverloads fun logError(tag: String, message: String, error: Throwable? = null) = error(tag, message, error)

    private const val TAG = "LiveSDK"
}

/** Other names the logger stands under in Kotlin callers. */
typealias LiveLog = BridgeLogger
typealias SdkLog = BridgeLogger
typealias AppLog = BridgeLogger
