/*
 * Enters whichever room the feed page controller reports as current, as a coroutine body that
 * never suspends. With no current room, it reports "no current feed room" to the coordinator's
 * onRoomOpened handler, if one is set. If the coordinator is already in that room, it only logs.
 * Otherwise it calls enterRoom with flags false and true.
 */
package live.room;

import Y3.X4_2;

import app.feed.FeedRoom;

import app.live.capture.LiveContainerEventHandler;

import app.logging.BridgeLogger;

public final class EnterCurrentFeedRoomLambda extends T6.h_2 implements a7.p_2 {
    public EnterCurrentFeedRoomLambda(RoomCoordinator coordinator, R6.d_2 completion) {
        super(2, completion);
        this.coordinator = coordinator;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        l7.y_2 coroutineScope = (l7.y_2) scope;
        EnterCurrentFeedRoomLambda lambda = (EnterCurrentFeedRoomLambda) j((R6.d_2) completion, coroutineScope);
        N6.k unit = N6.k.a;
        lambda.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 completion, Object value) {
        return new EnterCurrentFeedRoomLambda(this.coordinator, completion);
    }

    @Override
    public final Object m(Object $result) {
        S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
        X4_2.b($result);
        RoomCoordinator roomCoordinator = this.coordinator;
        FeedRoom currentRoom = roomCoordinator.pageController.currentRoom();
        N6.k unit = N6.k.a;
        // No current room means nothing to enter. The message is dropped when no handler is
        // registered.
        if (currentRoom == null) {
            LiveContainerEventHandler it = this.coordinator.onRoomOpened;
            if (it != null) {
                it.invoke("no current feed room");
            }
            return unit;
        }
        String roomId = currentRoom.roomId;
        // Repeated requests for the room already joined stop here, so enterRoom is not called a
        // second time for it.
        if (this.coordinator.isInRoom(roomId)) {
            BridgeLogger.log("LiveRoomCoord", "enterCurrentFeedRoom ignored \u2014 already in " + roomId);
            return unit;
        }
        this.coordinator.enterRoom(currentRoom, false, true);
        return unit;
    }

    public final RoomCoordinator coordinator;
}
