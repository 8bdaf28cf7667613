package live.room;

import Y3.X4_2;
import app.feed.EventReporter;
import app.feed.FeedRoom;

/**
 * Only reports the kick, tagged with whether another room follows; it does not move the feed.
 */
public final class KickNextAction extends T6.h_2 implements a7.p_2 {
    public final RoomCoordinator coordinator;
    public final FeedRoom room;
    public final int code;

    public KickNextAction(int code, R6.d_2 continuation, RoomCoordinator coordinator, FeedRoom room) {
        super(2, continuation);
        this.coordinator = coordinator;
        this.room = room;
        this.code = code;
    }

    @Override
    public final Object d(Object o, Object o1) {
        l7.y_2 scope = (l7.y_2) o;
        KickNextAction created = (KickNextAction) j((R6.d_2) o1, scope);
        N6.k unit = N6.k.a;
        created.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 continuation, Object value) {
        FeedRoom room = this.room;
        return new KickNextAction(code, continuation, coordinator, room);
    }

    @Override
    public final Object m(Object o) {
        S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
        X4_2.b(o);
        // Looks one page ahead; null means the kicked room is the last one in the feed.
        FeedRoom next = coordinator.pageController.getRoomAtOffset(1);
        String reason = next != null ? "kick_skip_next" : "kick_stay_last";
        String roomId = room.roomId;
        String nextId;
        if (next != null) {
            nextId = next.roomId;
        } else {
            nextId = null;
        }
        // With no next room this reports "next=" with an empty id, never "next=null".
        String nextInfo = "next=".concat(nextId == null ? "" : nextId);
        EventReporter.reportKick(code, reason, roomId, nextInfo);
        return N6.k.a;
    }
}
