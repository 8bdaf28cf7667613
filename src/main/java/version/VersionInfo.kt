package version

/**
 * Versions the SDK reports: its own ([sdkVersion]) and the H5 package's ([h5Version], the
 * manifest's version, and [h5VersionCode], its build time).
 */
class VersionInfo @JvmOverloads constructor(
    @JvmField val h5Version: String = "",
    @JvmField val h5VersionCode: Long = 0L,
    @JvmField val sdkVersion: String = SDK_VERSION,
) {
    /** Decompiled Kotlin default-argument form: the mask's set bits take the defaults. */
    constructor(h5Version: String, h5VersionCode: Long, mask: Int) :
        this(h5Version, h5VersionCode, SDK_VERSION)

    /** The same value as [h5Version], under the name the account API sends. */
    val h5ResourceVersion: String get() = h5Version

    /** The H5 package version the page reports: its version, or its build time without one. */
    val packageVersion: String
        get() = h5Version.ifBlank { if (h5VersionCode > 0) h5VersionCode.toString() else "" }

    /** One line for the error view's copy button. */
    fun describe(): String = "SDK $sdkVersion / H5 ${h5Version.ifBlank { "-" }} ($h5VersionCode)"

    companion object {
        const val SDK_VERSION = "1.0.0"
    }
}
