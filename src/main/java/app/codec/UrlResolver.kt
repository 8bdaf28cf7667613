package app.codec

/** Resolves the customer service URL the page passes; null when it can't be opened. */
object UrlResolver {
    @JvmStatic
    fun resolve(url: String?): String? = if (url == null) null else UrlNormalizer.normalize(url)
}
