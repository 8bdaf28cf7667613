package app.room;

import app.feed.FeedRoom;

/** The room video layer that BridgeAction kind 2 prepares and binds a room to before opening its page. */
public interface RoomVideoController {
    void prepare();

    void enqueue(Runnable task);

    void bind(FeedRoom room);
}
