package app.feed

/** What the feed pager tells its owner: a drag started or ended, and the page it settled on. */
interface FeedListener {
    fun onPagerDrag(isDragging: Boolean)

    fun onPagerSettle(index: Int, feedRoom: FeedRoom)
}
