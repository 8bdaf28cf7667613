package app.codec

import android.net.Uri

/** Accepts only absolute http(s) URLs with a host; returns the trimmed URL, or null. */
object UrlNormalizer {
    @JvmStatic
    fun normalize(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        val uri = Uri.parse(trimmed)
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrBlank()) return null
        return trimmed
    }
}
