package app.feed;

/**
 * What the feed pager tells its owner: a drag starting or ending, and the page it settled on. The
 * room feed installs a LiveRoomController built over the RoomFeedController as this listener.
 */
public interface FeedListener {
    void onPagerDrag(boolean isDragging);

    void onPagerSettle(int index, FeedRoom feedRoom);
}
