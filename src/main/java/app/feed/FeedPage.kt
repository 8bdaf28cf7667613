package app.feed

/** One loaded feed page: its rooms, the cursor for the next request, and whether more follow. */
data class FeedPage(
    @JvmField val rooms: List<FeedRoom>,
    @JvmField val cursor: String,
    @JvmField val page: Int,
    @JvmField val hasMore: Boolean,
)
