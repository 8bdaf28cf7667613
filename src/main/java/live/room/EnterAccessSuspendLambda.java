/*
 * Applies a resolved LiveAccessState to one room as a coroutine body that never suspends. It
 * pushes the access mode and entitlement to the page controller, posts an APP_ACCESS AccessRequest
 * to the RTC controller, sets the room's audio, and updates the room's promotion. d builds a fresh
 * instance through j with the given completion and runs m once with Unit.
 */
package live.room;

import Y3.X4_2;

import app.bridge.SdkRuntime;

import app.feed.RoomFeedController;

import live.rtc.AccessRequest;

import live.rtc.AuthMethod;

import live.rtc.RtcController;

public final class EnterAccessSuspendLambda extends T6.h_2 implements a7.p_2 {
    public EnterAccessSuspendLambda(LiveAccessState liveAccessState, RoomCoordinator coordinator, String roomId, R6.d_2 completion) {
        super(2, completion);
        this.access = liveAccessState;
        this.coordinator = coordinator;
        this.roomId = roomId;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        l7.y_2 coroutineScope = (l7.y_2) scope;
        EnterAccessSuspendLambda lambda = (EnterAccessSuspendLambda) j((R6.d_2) completion, coroutineScope);
        N6.k unit = N6.k.a;
        lambda.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 completion, Object value) {
        return new EnterAccessSuspendLambda(this.access, this.coordinator, this.roomId, completion);
    }

    @Override
    public final Object m(Object $result) {
        S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
        X4_2.b($result);
        LiveAccessState liveAccessState = this.access;
        // blocked is the inverse of finalAllowed, and the promotion call below reads finalAllowed
        // directly. So finalAllowed=false gives blocked=true for the request and audio calls, and
        // false for setRoomPromoted.
        boolean blocked = !liveAccessState.finalAllowed;
        RoomFeedController pageController = this.coordinator.pageController;
        String appAccessMode = liveAccessState.accessMode;
        boolean entitled = liveAccessState.entitled;
        // The page controller gets the mode and entitlement before any RTC call is made.
        pageController.setAccessMode(appAccessMode, entitled);
        SdkRuntime runtime = SdkRuntime.INSTANCE;
        RtcController requireRtc = SdkRuntime.requireRtc();
        String roomId = this.roomId;
        b7.h_2.f(roomId, "roomId");
        AuthMethod appAccess = AuthMethod.APP_ACCESS;
        // The request carries the controller it is posted to, the APP_ACCESS method, the blocked
        // flag and the room id.
        requireRtc.post(new AccessRequest(requireRtc, appAccess, blocked, roomId));
        SdkRuntime.requireRtc().setRoomAudio(this.roomId, blocked);
        this.coordinator.pageController.setRoomPromoted(this.roomId, this.access.finalAllowed);
        return N6.k.a;
    }

    public final LiveAccessState access;

    public final RoomCoordinator coordinator;

    public final String roomId;
}
