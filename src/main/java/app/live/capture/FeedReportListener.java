package app.live.capture;

/**
 * Hears the native feed pager's scroll state (LiveFeedPager → RoomFeedController.pagerStateListener):
 * the page index, its scroll offset, the pager's scroll state and the gesture's action name
 * ("idle" when the pager came to rest).
 */
public interface FeedReportListener {
    void onPagerState(int page, float offset, int state, String action);
}
