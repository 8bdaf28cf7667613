package app.feed

import app.codec.LiveFeedRepo

/**
 * One "load more" request of the feed: [page] of the list [context] names, continuing after
 * [cursor]; [token] tells a current request from a stale one. execute() blocks (run it on IO).
 */
class PageRequest(
    @JvmField val context: FeedContext,
    @JvmField val page: Int,
    @JvmField val cursor: String,
    @JvmField val token: Int,
) {
    /** The page, or null for a context that has no paged list (a purchased-ticket pool comes from the page). */
    fun execute(): FeedPage? =
        when (context) {
            FeedContext.RECOMMEND -> LiveFeedRepo.fetchRecommendFeed(page, cursor)
            FeedContext.DISCOVER_FEED -> LiveFeedRepo.fetchDiscoverFeed(page)
            FeedContext.FOLLOWING -> LiveFeedRepo.fetchFollowingFeed(page)
            FeedContext.FOLLOW_RECOMMEND -> LiveFeedRepo.fetchFollowRecommendFeed(page)
            FeedContext.PURCHASED_TICKET -> null
        }
}
