/*
 * Coroutine body that releases a feed room through the coordinator's roomTracker once nothing
 * still needs it. invoke creates a fresh instance with create, runs invokeSuspend once and always
 * returns Unit. No step here suspends.
 */
package live.room;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import app.bridge.SdkRuntime;

import app.feed.FeedRoom;

import live.player.LivePlayerController;

public final class RoomLeaveCheckLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public RoomLeaveCheckLambda(RoomCoordinator coordinator, FeedRoom feedRoom, Continuation completion) {
        super(2, completion);
        this.coordinator = coordinator;
        this.room = feedRoom;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        RoomLeaveCheckLambda lambda = (RoomLeaveCheckLambda) create(coroutineScope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new RoomLeaveCheckLambda(this.coordinator, this.room, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure($result);
        // Release is considered only when the player reports the room inactive and the page
        // controller does not have it promoted.
        if (!LivePlayerController.isRoomActive(this.room) && !this.coordinator.pageController.isRoomPromoted(this.room)) {
            FeedRoom room = this.room;
            Intrinsics.checkNotNullParameter(room, "room");
            SdkRuntime runtime = SdkRuntime.INSTANCE;
            // The room the RTC controller is currently in is never released. The room must also be
            // ready or preloaded. Example: inactive, not promoted, RTC in another room, preloaded
            // → released. The same case with RTC in this room → kept.
            if (!Intrinsics.areEqual(SdkRuntime.requireRtc().currentRoom, room.roomId) && (LivePlayerController.isRoomReady(room) || LivePlayerController.isPreloaded(room.roomId))) {
                this.coordinator.roomTracker.release(this.room);
            }
        }
        return Unit.INSTANCE;
    }

    public final RoomCoordinator coordinator;

    public final FeedRoom room;
}
