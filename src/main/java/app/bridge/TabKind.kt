package app.bridge

/** How the container shows its top-level navigation. */
enum class TabKind {
    HEADER_ENTRIES,
    BOTTOM_TABS,
}
