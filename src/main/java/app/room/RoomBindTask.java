package app.room;

import app.feed.FeedRoom;

/** Binds a room to the video layer, queued behind the layer's earlier work. */
public final class RoomBindTask implements Runnable {
    private final RoomVideoController controller;
    private final FeedRoom room;
    private final int kind;

    public RoomBindTask(RoomVideoController controller, FeedRoom room, int kind) {
        this.controller = controller;
        this.room = room;
        this.kind = kind;
    }

    @Override
    public void run() {
        controller.bind(room);
    }
}
