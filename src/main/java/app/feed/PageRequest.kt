package app.feed

import app.codec.LiveFeedRepo
import app.logging.BridgeLogger
import kotlinx.coroutines.CancellationException

/**
 * One page request of [RoomFeedController] (load more, room lookup): the feed list, the page to
 * fetch, the cursor (the recommend feed's pool token) and the controller's request token at the
 * start, which the controller compares before it applies the result.
 */
class PageRequest(
    val context: FeedContext,
    val page: Int,
    val cursor: String,
    val token: Int,
) {
    /**
     * Fetches the page through [LiveFeedRepo]; it blocks, so callers run it on Dispatchers.IO.
     * Null when the list has no further pages to ask for (purchased tickets) or the request failed;
     * the controller then keeps its page, cursor and hasMore.
     */
    fun execute(): FeedPage? = try {
        when (context) {
            FeedContext.RECOMMEND -> LiveFeedRepo.fetchRecommendFeed(page, cursor)
            FeedContext.DISCOVER_FEED -> LiveFeedRepo.fetchDiscoverFeed(page)
            FeedContext.FOLLOWING -> LiveFeedRepo.fetchFollowingFeed(page)
            FeedContext.FOLLOW_RECOMMEND -> LiveFeedRepo.fetchFollowRecommendFeed(page)
            else -> null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        BridgeLogger.warn("LiveFeed", "page request failed ctx=${context.label()} page=$page", e)
        null
    }
}
