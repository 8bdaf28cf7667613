package live.room;

import Y3.X4_2;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import live.player.LivePlayerController;

/**
 * Coroutine body run when a room's stream stops; code is the stop reason that is reported and
 * checked below.
 */
public final class StopRoomAction extends T6.h_2 implements a7.p_2 {
    public final FeedRoom room;
    public final int code;
    public final RoomCoordinator coordinator;

    public StopRoomAction(int code, R6.d_2 continuation, RoomCoordinator coordinator, FeedRoom room) {
        super(2, continuation);
        this.room = room;
        this.code = code;
        this.coordinator = coordinator;
    }

    @Override
    public final Object d(Object o, Object o1) {
        l7.y_2 scope = (l7.y_2) o;
        StopRoomAction created = (StopRoomAction) j((R6.d_2) o1, scope);
        N6.k unit = N6.k.a;
        created.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 continuation, Object value) {
        return new StopRoomAction(code, continuation, coordinator, room);
    }

    @Override
    public final Object m(Object o) {
        S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
        X4_2.b(o);
        FeedRoom room = this.room;
        String roomId = room.roomId;
        String id = room.roomId;
        int code = this.code;
        String none = null;
        EventReporter.reportEvent(code, 8, "rtc_stop", roomId, null);
        RoomCoordinator coordinator = this.coordinator;
        RoomFeedController feed = coordinator.pageController;
        LivePlayerController.releaseCurrent();
        coordinator.roomTracker.reset();
        // Only code 6002 marks the room closed in the feed; other codes leave it open.
        if (code == 6002) {
            feed.markRoomClosed(id);
        }
        // Selects the stopped room again if the feed points at another room, or at no room.
        FeedRoom current = feed.currentRoom();
        if (!b7.h_2.a(current != null ? current.roomId : none, id)) {
            feed.selectRoomById(id);
        }
        // Settling and pager scrolling are turned back on after every stop, whatever the code.
        feed.allowSettle = true;
        feed.feedPager.setScrollEnabled(true);
        return N6.k.a;
    }
}
