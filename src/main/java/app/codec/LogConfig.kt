package app.codec

/** Switch for the SDK's verbose RTC logging; LiveSDK sets it from the config's debuggable flag. */
object LogConfig {
    @JvmField
    @Volatile
    var enabled: Boolean = false
}
