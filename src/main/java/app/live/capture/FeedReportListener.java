package app.live.capture;

/**
 * Hears the native feed pager's scroll state (LiveFeedPager → RoomFeedController.pagerStateListener):
 * the page index, its scroll offset, the pager's height and the gesture's action name ("drag",
 * "settle", or "idle" when the pager came to rest).
 */
public interface FeedReportListener {
    void onPagerState(int page, float offset, int height, String action);
}
