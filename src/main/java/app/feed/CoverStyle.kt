package app.feed

/** How a page's cover looks while its stream is awaited. */
enum class CoverStyle {
    BLANK_LOADING,
}
