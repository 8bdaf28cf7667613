package app.scanner

/**
 * The API route the domain router has active: [sequence] counts route activations, [generation]
 * is the router generation that chose it (a network change bumps it), [baseUrl] the origin.
 * Callers name the first two `primaryId`/`origin` and `secondaryId`/`version`.
 */
data class RouteSnapshot(
    @JvmField val sequence: Long,
    @JvmField val generation: Long,
    @JvmField val baseUrl: String,
) {
    val primaryId: Long get() = sequence
    val secondaryId: Long get() = generation
    val origin: Long get() = sequence
    val version: Long get() = generation

    /** The base URL without a trailing slash. */
    fun baseUrl(): String = baseUrl.trimEnd('/')

    fun originUrl(): String = baseUrl()
}
