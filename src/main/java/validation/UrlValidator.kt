package validation

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** URL checks of the domain pool config. */
object UrlValidator {
    /**
     * An https URL without user info or fragment. With [originOnly] (API entry points) it must also
     * be a bare origin: path "/" and no query; otherwise (snapshot and resource list URLs) a path
     * and query are allowed.
     */
    @JvmStatic
    fun isValidOrigin(raw: String?, originOnly: Boolean): Boolean {
        val url = raw?.trim()?.toHttpUrlOrNull() ?: return false
        if (!url.isHttps || url.username.isNotEmpty() || url.password.isNotEmpty() || url.fragment != null) return false
        return !originOnly || (url.encodedPath == "/" && url.query == null)
    }
}
