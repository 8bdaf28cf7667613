package live.room;

import Y3.X4_2;

import app.bridge.SdkRuntime;

import app.feed.FeedRoom;

import live.player.LivePlayerController;

/**
 * Releases a tracked feed room only when it is neither active nor promoted. RTC must not be in
 * that room, and the player must have it ready or preloaded.
 */
public final class RoomLeaveCheckLambda extends T6.h_2 implements a7.p_2 {
    public RoomLeaveCheckLambda(RoomCoordinator coordinator, FeedRoom feedRoom, R6.d_2 completion) {
        super(2, completion);
        this.coordinator = coordinator;
        this.room = feedRoom;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        l7.y_2 coroutineScope = (l7.y_2) scope;
        RoomLeaveCheckLambda lambda = (RoomLeaveCheckLambda) j((R6.d_2) completion, coroutineScope);
        N6.k unit = N6.k.a;
        lambda.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 completion, Object value) {
        return new RoomLeaveCheckLambda(this.coordinator, this.room, completion);
    }

    @Override
    public final Object m(Object $result) {
        S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
        X4_2.b($result);
        if (!LivePlayerController.isRoomActive(this.room) && !this.coordinator.pageController.isRoomPromoted(this.room)) {
            FeedRoom room = this.room;
            b7.h_2.f(room, "room");
            SdkRuntime runtime = SdkRuntime.INSTANCE;
            // The room RTC currently occupies is never released here.
            if (!b7.h_2.a(SdkRuntime.requireRtc().currentRoom, room.roomId) && (LivePlayerController.isRoomReady(room) || LivePlayerController.isPreloaded(room.roomId))) {
                this.coordinator.roomTracker.release(this.room);
            }
        }
        return N6.k.a;
    }

    public final RoomCoordinator coordinator;

    public final FeedRoom room;
}
